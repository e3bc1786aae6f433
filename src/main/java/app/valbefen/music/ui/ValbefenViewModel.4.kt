/*
 * Drives the email one-time-code sign-in flow through one mutable UI state. submitAuthEmail asks
 * the repository to send a code and moves the auth step to CODE. onAuthOtpChanged collects digits
 * and starts verification once there are six. onAuthEditEmail returns to the email step. Each
 * request runs in viewModelScope and sets isLoading for its duration, and the entry points check
 * that flag so a second request is not started while one is pending.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val store: FavoritesStore

    private val repository: MusicRepository

    /**
     * Every change goes through update with copy, so writes from different coroutines apply to the
     * latest value rather than a stale snapshot.
     */
    private val _uiState = MutableStateFlow(ValbefenUiState())

    /**
     * Assigned only after a successful verification, together with saving the session through the
     * store.
     */
    private var currentToken: String? = null

    /**
     * The api client is built first because the repository is constructed from it.
     */
    init {
        val api = ApiClient(application)
        store = FavoritesStore(application)
        repository = MusicRepository(api)
    }

    fun submitAuthEmail() {
        val auth = _uiState.value.auth
        // Normalized to trimmed lowercase, and this same form is written back to state when the
        // code is sent.
        val email = auth.email.trim().lowercase()
        // Nothing is sent while the email is blank, a request is in flight, or the step-one wait
        // is still counting down.
        if (email.isBlank() || auth.isLoading || auth.step1WaitLeft > 0) return

        viewModelScope.launch {
            _uiState.update { it.copy(auth = it.auth.copy(error = null, info = null, isLoading = true)) }
            try {
                val result = repository.requestEmailCode(email)
                if (!result.ok) {
                    // Negative values clamp to 0. With retryAfterSec 30, both timers become 30.
                    // With 0, cooldownLeft keeps its old value and step1WaitLeft resets to 0, so
                    // the user may retry at once.
                    val backendWait = result.retryAfterSec.coerceAtLeast(0)
                    _uiState.update {
                        it.copy(
                            auth = it.auth.copy(
                                isLoading = false,
                                cooldownLeft = if (backendWait > 0) backendWait else it.auth.cooldownLeft,
                                step1WaitLeft = if (backendWait > 0) backendWait else 0,
                                // A cooldown is shown through the wait timer, not as an error message.
                                error = if (result.code == "cooldown") null else result.error,
                            ),
                        )
                    }
                    return@launch
                }

                // Shown as an info line when the server reports that mail is not configured.
                val devInfo = if (!result.mailConfigured) {
                    "Почта не подключена на сервере (DEV-режим)"
                } else {
                    null
                }

                // cooldownLeft is forced to at least 1, so a cooldownSec of 0 still yields 1.
                // codeExhausted is cleared so the new code can be verified.
                _uiState.update {
                    it.copy(
                        auth = it.auth.copy(
                            step = AuthStep.CODE,
                            email = email,
                            otp = "",
                            isLoading = false,
                            error = null,
                            info = devInfo,
                            cooldownLeft = result.cooldownSec.coerceAtLeast(1),
                            step1WaitLeft = 0,
                            codeExhausted = false,
                        ),
                    )
                }
            } catch (t: Throwable) {
                // On a thrown error the step is left unchanged, and only the loading flag and the
                // message are updated.
                _uiState.update {
                    it.copy(
                        auth = it.auth.copy(
                            isLoading = false,
                            error = t.message ?: "Ошибка подключения к серверу",
                        ),
                    )
                }
            }
        }
    }

    fun onAuthOtpChanged(digits: String) {
        // Non-digits are dropped and the result is capped at six, so "12a3 4567" becomes "123456"
        // and triggers verification.
        val normalized = digits.filter { it.isDigit() }.take(6)
        _uiState.update { it.copy(auth = it.auth.copy(otp = normalized, error = null)) }
        if (normalized.length == 6) {
            verifyAuthOtp(normalized)
        }
    }

    private fun verifyAuthOtp(code: String) {
        val auth = _uiState.value.auth
        // Ignored while loading or after the code was exhausted or expired, and the length is
        // checked again here.
        if (auth.isLoading || auth.codeExhausted || code.length != 6) return
        val email = auth.email.trim().lowercase()

        viewModelScope.launch {
            _uiState.update { it.copy(auth = it.auth.copy(isLoading = true, error = null, info = null)) }
            try {
                val result = repository.verifyEmailCode(email, code)
                // An ok response with a blank token is also treated as a rejection.
                if (!result.ok || result.token.isBlank()) {
                    val exhausted = result.code == "code_exhausted" || result.code == "code_expired"
                    // The entered code is cleared and otpShakeCounter is bumped on every
                    // rejection.
                    _uiState.update {
                        it.copy(
                            auth = it.auth.copy(
                                isLoading = false,
                                error = result.error.ifBlank { "Неверный код" },
                                otp = "",
                                codeExhausted = exhausted,
                                cooldownLeft = when {
                                    // An expired code zeroes the cooldown so a new one can be
                                    // requested immediately. Otherwise a positive retryAfterSec
                                    // wins, else the old value stays.
                                    result.code == "code_expired" -> 0
                                    result.retryAfterSec > 0 -> result.retryAfterSec
                                    else -> it.auth.cooldownLeft
                                },
                                otpShakeCounter = it.auth.otpShakeCounter + 1,
                            ),
                        )
                    }
                    return@launch
                }

                currentToken = result.token
                store.saveSession(
                    token = result.token,
                    userId = result.userId,
                    email = result.email,
                    displayName = result.displayName,
                    tokensBalance = result.tokensBalance,
                )

                // The display name is read back from the store after saving, not taken from the
                // response.
                val session = store.loadSession()
                _uiState.update {
                    // Auth state is replaced by a fresh one holding only the email, which drops
                    // the code, errors and timers.
                    it.copy(
                        isLoggedIn = true,
                        auth = AuthUiState(email = result.email),
                        userEmail = result.email,
                        userDisplayName = session?.displayName.orEmpty(),
                        tokensBalance = result.tokensBalance,
                        trackCostTokens = result.trackCostTokens,
                        activeTab = HomeTab.FEED,
                        searchQuery = "",
                    )
                }
                // Loading starts only after the logged-in state has been published.
                loadAllData(showFullLoader = true)
            } catch (t: Throwable) {
                // A thrown error clears the code and shakes the input, the same as a rejected
                // code.
                _uiState.update {
                    it.copy(
                        auth = it.auth.copy(
                            isLoading = false,
                            error = t.message ?: "Не удалось проверить код",
                            otp = "",
                            otpShakeCounter = it.auth.otpShakeCounter + 1,
                        ),
                    )
                }
            }
        }
    }

    fun onAuthEditEmail() {
        // Ignored while a request is pending.
        if (_uiState.value.auth.isLoading) return
        // Returns to the email step but keeps the email and both timers. codeExhausted is cleared.
        _uiState.update {
            it.copy(
                auth = it.auth.copy(
                    step = AuthStep.EMAIL,
                    error = null,
                    info = null,
                    otp = "",
                    codeExhausted = false,
                ),
            )
        }
    }

}
