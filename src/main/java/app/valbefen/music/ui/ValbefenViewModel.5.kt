/*
 * Keeps the whole screen state in one state flow, first filled from values the favorites store has
 * saved. Each action follows the same steps: check the input, launch a coroutine in
 * viewModelScope, set a busy flag, call the repository, then copy either the result or an error
 * message back into state. Signing out first calls the remote logout, then clears the local token,
 * the poll job, playback, the stored session and the cached lists.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MusicRepository()
    private val store = FavoritesStore(application)
    /**
     * The store is read once, at construction, so the auth form and profile start with the saved
     * email and name before any network call.
     */
    private val _uiState = MutableStateFlow(
        ValbefenUiState(
            auth = AuthUiState(email = store.loadLastEmail()),
            displayName = store.loadDisplayName(),
            userEmail = store.loadUserEmail(),
        )
    )

    /**
     * Cancelled on local sign-out.
     */
    private var pollJob: Job? = null
    /**
     * Set to null on local sign-out.
     */
    private var currentToken: String? = null

    fun resendAuthCode() {
        val state = _uiState.value.auth
        // Returns early while a request is running or the cooldown is above zero, so repeated taps
        // send no duplicate request.
        if (state.isLoading || state.cooldownLeft > 0) return
        val email = state.email.trim().lowercase()
        if (email.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(auth = it.auth.copy(isLoading = true, error = null, notice = null)) }
            try {
                val result = repository.requestEmailCode(email)
                // A positive retryAfterSec replaces the cooldown: 30 gives 30, while 0 keeps the
                // current value. A "cooldown" code shows no error, because the countdown already
                // makes the user wait.
                if (!result.ok) {
                    _uiState.update {
                        it.copy(
                            auth = it.auth.copy(
                                isLoading = false,
                                cooldownLeft = if (result.retryAfterSec > 0) result.retryAfterSec else it.auth.cooldownLeft,
                                error = if (result.code == "cooldown") null else result.error,
                            )
                        )
                    }
                    return@launch
                }
                // The cooldown is at least 1 even when cooldownSec is 0, so the guard above stays
                // closed right after a send. The entered code and the expired flag reset for the
                // new code.
                _uiState.update {
                    it.copy(
                        auth = it.auth.copy(
                            isLoading = false,
                            cooldownLeft = maxOf(result.cooldownSec, 1),
                            code = "",
                            codeExpired = false,
                            error = null,
                            notice = "Новый код отправлен на $email",
                        )
                    )
                }
            } catch (error: Throwable) {
                // A thrown error only ends loading and shows a message. The cooldown keeps its
                // value.
                _uiState.update {
                    it.copy(
                        auth = it.auth.copy(
                            isLoading = false,
                            error = error.message ?: "Ошибка отправки кода",
                        )
                    )
                }
            }
        }
    }

    fun saveDisplayName(newName: String, onSaved: () -> Unit) {
        val name = newName.trim()
        // The length check uses the trimmed text, so " A " fails here without a network call.
        if (name.length < 2) {
            _uiState.update { it.copy(profileError = "Минимум 2 символа") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(profileSaving = true, profileError = null) }
            try {
                val saved = repository.updateDisplayName(name)
                store.updateDisplayName(saved)
                // The name returned by the repository, which may differ from the input, is stored
                // and then written into every owned track in the three lists and in chat
                // attachments, so they show it without a reload.
                _uiState.update { state ->
                    state.copy(
                        displayName = saved,
                        profileSaving = false,
                        profileError = null,
                        myTracks = state.myTracks.map { if (it.isOwner) it.copy(authorName = saved) else it },
                        feedTracks = state.feedTracks.map { if (it.isOwner) it.copy(authorName = saved) else it },
                        likedTracks = state.likedTracks.map { if (it.isOwner) it.copy(authorName = saved) else it },
                        chatMessages = state.chatMessages.map { msg -> if (msg.track?.isOwner == true) msg.copy(track = msg.track.copy(authorName = saved)) else msg },
                    )
                }
                showPlaybackNotice("Имя автора обновлено: $saved")
                // Runs only after state is updated. On failure it is never called.
                onSaved()
            } catch (error: Throwable) {
                _uiState.update { it.copy(profileSaving = false, profileError = error.message ?: "Не удалось сохранить имя") }
            }
        }
    }

    fun clearProfileError() {
        _uiState.update { it.copy(profileError = null) }
    }

    fun logout() {
        viewModelScope.launch {
            // Local cleanup starts only after this call returns.
            repository.logout()
            handleLocalSignOut()
        }
    }

    // Локальный выход: остановить опрос и воспроизведение, очистить сессию и сбросить состояние
    private fun handleLocalSignOut() {
        pollJob?.cancel()
        cancelVoiceRecording()
        stopAllPlayback()
        // Read before the session is cleared, falling back to the last used email, so the login
        // form stays filled in.
        val email = _uiState.value.userEmail ?: store.loadLastEmail()
        currentToken = null
        store.clearSession()
        _uiState.update {
            it.copy(
                isLoggedIn = false,
                userEmail = null,
                displayName = "",
                balance = 100.0,
                auth = AuthUiState(email = email),
                searchQuery = "",
                feedTracks = emptyList(),
                myTracks = emptyList(),
                likedTracks = emptyList(),
                selectedTrack = null,
                chatMessages = emptyList(),
                chatInput = "",
                chatPeer = null,
                chatError = null,
            )
        }
    }

}
