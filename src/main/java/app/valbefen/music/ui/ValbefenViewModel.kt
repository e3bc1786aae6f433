/*
 * Keeps the app's single UI state flow and feeds it from three places: the saved session, the
 * audio player's callbacks and two background tickers. On creation it reads the device id, the
 * token and the initial state from the store. It then starts a 60 ms loop that copies the player's
 * position and duration into state, and a 1 s loop that counts down auth waits and measures
 * generation time. Both loops run in viewModelScope until the model is cleared. Finally it starts
 * an update check and, if a session was saved, verifies it.
 */
package app.valbefen.music.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.ChatReplyPreview
import app.valbefen.music.data.ChatTurnResponse
import app.valbefen.music.data.ChatVoiceAttachment
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.data.Track
import app.valbefen.music.data.TrackBrief
import app.valbefen.music.data.VoiceDraft
import app.valbefen.music.data.VoiceMode
import app.valbefen.music.player.AudioPlayerController
import app.valbefen.music.player.VoiceRecorderController
import app.valbefen.music.update.AppUpdater
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Context = application.applicationContext
    private val store = FavoritesStore(application)
    private val deviceId = store.getOrCreateUserId()

    /**
     * This is a var so the lambda passed to the repository reads whatever token is current when it
     * is invoked, not the value captured at construction.
     * Assigned only after a successful verification, together with saving the session through the
     * store.
     * Set to null on local sign-out.
     */
    private var currentToken: String? = store.loadSession()?.token

    internal val repository = MusicRepository(deviceId) { currentToken }
    private val voiceRecorder = VoiceRecorderController(application)

    /**
     * The initial state comes from a second loadSession call. With no session the balance defaults
     * to 100.0, the liked list is empty and the email field falls back to the last email stored.
     * The store is read once, at construction, so the auth form and profile start with the saved
     * email and name before any network call.
     *
     * Every change goes through update with copy, so writes from different coroutines apply to the
     * latest value rather than a stale snapshot.
     * Single source of truth for the UI; guards read .value directly, while changes go through
     * update so each copy is built from the latest state.
     */
    private val _uiState = MutableStateFlow(run {
        val session = store.loadSession()
        ValbefenUiState(
            isDarkTheme = store.isDarkTheme(),
            isAuthenticated = session != null,
            userEmail = session?.email,
            userDisplayName = session?.displayName.orEmpty(),
            tokensBalance = session?.tokensBalance ?: 100.0,
            auth = AuthUiState(
                email = session?.email ?: store.loadLastEmail(),
            ),
            likedTracks = if (session != null) store.loadLikedCache() else emptyList(),
        )
    })
    /**
     * Read-only view for the UI; all writes go through _uiState.
     */
    val uiState: StateFlow<ValbefenUiState> = _uiState.asStateFlow()

    /**
     * The player reports back only through these callbacks, which keep isPlaying and the selection
     * in step with the actual audio.
     */
    private val player: AudioPlayerController = AudioPlayerController(
        application,
        { playing, buffering, ended ->
            _uiState.update {
                // An ended report clears every playback field, so no track, voice message or draft
                // stays marked as current.
                if (ended) {
                    // Воспроизведение завершено — сбрасываем текущую запись и прогресс.
                    it.copy(
                        currentTrackId = null,
                        currentVoiceMessageId = null,
                        isPlayingDraft = false,
                        isPlaying = false,
                        isBuffering = false,
                        playbackPositionMs = 0L,
                        playbackDurationMs = 0L,
                    )
                } else {
                    // A non-positive player duration keeps the stored one. For example, a player
                    // reporting 0 while the state holds 180000 leaves 180000.
                    val realDur = player.getDurationMs().takeIf { dur -> dur > 0L } ?: it.playbackDurationMs
                    it.copy(
                        isPlaying = playing,
                        isBuffering = buffering,
                        playbackPositionMs = player.getCurrentPositionMs(),
                        playbackDurationMs = realDur,
                    )
                }
            }
        },
        { msg -> msg?.let { showPlaybackNotice(it) } },
    )

    private var searchJob: Job? = null
    /**
     * Holds at most one running poll loop, so a new poll can replace the old one.
     * Cancelled on local sign-out.
     */
    private var pollJob: Job? = null
    private var loadAllJob: Job? = null
    /**
     * Holds the running meter coroutine so pause, cancel and send can stop it before changing
     * recording state.
     */
    private var recordMeterJob: Job? = null

    /**
     * This is the time of the last seek. The position loop ignores the player's position for 260
     * ms after it, so the slider does not jump back while the player catches up.
     */
    private var lastSeekAtMs: Long = 0L

    /**
     * Only the latest notice's timer may clear the notice; see showPlaybackNotice.
     */
    private var noticeJob: Job? = null

    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null

    /**
     * Ids with a like request running. toggleLike adds an id before launching and removes it in
     * finally, so a repeated toggle for the same id is dropped until the request ends.
     */
    private val likeMutationsInFlight = mutableSetOf<String>()

    init {
        // Локальный опрос позиции воспроизведения каждые 60 мс.
        viewModelScope.launch {
            while (isActive) {
                delay(60L)
                val s = _uiState.value
                // It polls only when something is loaded and either playing or still without a
                // known duration (0). A paused item with a known length stays frozen.
                if ((s.currentTrackId != null || s.currentVoiceMessageId != null || s.isPlayingDraft) &&
                    (s.isPlaying || s.playbackDurationMs == 0L)
                ) {
                    val realDur = player.getDurationMs()
                    val realPos = player.getCurrentPositionMs()
                    // For example, a tick 100 ms after a seek gives 100 < 260, so the position
                    // already in state is kept.
                    val seeking = (System.currentTimeMillis() - lastSeekAtMs) < 260L
                    // The loaded-item check is repeated inside update because the end callback may
                    // have cleared the item between the read above and this write.
                    _uiState.update { st ->
                        if (st.currentTrackId != null || st.currentVoiceMessageId != null || st.isPlayingDraft) {
                            st.copy(
                                playbackPositionMs = if (seeking) st.playbackPositionMs else realPos,
                                playbackDurationMs = if (realDur > 0) realDur else st.playbackDurationMs,
                            )
                        } else {
                            st
                        }
                    }
                }
            }
        }
        // UI-тикер обратного отсчёта и таймера генерации.
        viewModelScope.launch {
            while (isActive) {
                delay(1000L)
                val s = _uiState.value
                // The state is rewritten only while a countdown is running or a job is generating.
                // Otherwise the tick emits nothing.
                val waiting = s.auth.cooldownLeft > 0 || s.auth.step1WaitLeft > 0
                val generating = s.activeJob?.status == "generating"
                if (waiting || generating) {
                    _uiState.update { st ->
                        val auth = st.auth
                        val active = st.activeJob
                        // Both counters floor at zero: 1 becomes 0 and 0 stays 0.
                        val nextCooldown = (auth.cooldownLeft - 1).coerceAtLeast(0)
                        val nextStep1Wait = (auth.step1WaitLeft - 1).coerceAtLeast(0)
                        // Когда ожидание истекло на шаге EMAIL — сбрасываем сообщение об ошибке.
                        val clearEmailRateHint = auth.step1WaitLeft > 0 &&
                            nextStep1Wait == 0 &&
                            auth.step == AuthStep.EMAIL
                        // createdAt is compared with currentTimeMillis, so it is in milliseconds.
                        // A job created 12500 ms ago gives 12. Without createdAt the value grows
                        // by one per tick, and it resets to 0 once no job is generating.
                        val nextElapsed = when {
                            active != null && active.status == "generating" -> {
                                val createdAt = active.createdAt
                                if (createdAt > 0L) {
                                    (((System.currentTimeMillis()) - createdAt) / 1000L).toInt()
                                        .coerceAtLeast(0)
                                } else {
                                    st.jobElapsedSec + 1
                                }
                            }
                            else -> 0
                        }
                        st.copy(
                            auth = auth.copy(
                                cooldownLeft = nextCooldown,
                                step1WaitLeft = nextStep1Wait,
                                error = if (clearEmailRateHint) null else auth.error,
                            ),
                            jobElapsedSec = nextElapsed,
                        )
                    }
                }
            }
        }
        checkForAppUpdate()
        // Проверяем сохранённую сессию сразу при создании.
        if (_uiState.value.isAuthenticated) {
            verifySavedSessionAndLoad()
        }
    }

    fun checkForAppUpdate() {
        // Any earlier check is cancelled so only the newest result reaches the state. A null fetch
        // result leaves requiredUpdate unchanged.
        updateCheckJob?.cancel()
        updateCheckJob = viewModelScope.launch {
            val info = repository.fetchAppVersion() ?: return@launch
            // 16 — код версии этой сборки.
            if (info.available && info.latestVersionCode > 0 &&
                (16 < info.minVersionCode || (info.forceUpdate && 16 < info.latestVersionCode))
            ) {
                stopAllPlayback()
                _uiState.update { it.copy(requiredUpdate = info) }
            } else {
                _uiState.update { it.copy(requiredUpdate = null) }
            }
        }
    }

    /*
     * Keeps the app's screen state in one StateFlow and drives the startup session check, in-app
     * update download, timed playback notices and auth email input. On creation it loads all data with
     * the full loader, then asks the repository for the current user. A definite unauthenticated
     * answer leads to local sign-out, while a network error keeps the saved session. Update download
     * and notice timers each live in one replaceable job, so starting a new one cancels the old.
     */

    fun downloadUpdateApk(onReady: (File) -> Unit) {
        // Does nothing unless an update is required and no download is already running.
        val update = _uiState.value.requiredUpdate ?: return
        if (_uiState.value.isDownloadingUpdate) return
        // Reuse a previously downloaded APK if it is present and not truncated.
        _uiState.value.downloadedUpdateFilePath?.takeIf { it.isNotBlank() }?.let { path ->
            val file = File(path)
            if (file.exists() && file.length() > 100_000L) {
                onReady(file)
                return
            }
        }
        // Replaces any earlier download job so two downloads never write progress at once.
        updateDownloadJob?.cancel()
        updateDownloadJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isDownloadingUpdate = true,
                    updateDownloadedBytes = 0L,
                    updateTotalBytes = update.sizeBytes,
                    updateDownloadProgress = 0f,
                    updateError = null,
                )
            }
            // Any failure from downloadApk or onReady lands in onFailure, which ends the loading
            // flag and stores a message.
            runCatching {
                val file = AppUpdater.downloadApk(
                    appContext,
                    update.downloadUrl,
                    update.sha256,
                ) { bytesRead, totalBytes ->
                    val total = if (totalBytes > 0L) totalBytes else update.sizeBytes
                    // For example 2_500_000 of 10_000_000 bytes gives 0.25. If both totals are
                    // unknown the bar stays at 0.
                    val progress = if (total > 0L) {
                        (bytesRead.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    _uiState.update {
                        it.copy(
                            updateDownloadedBytes = bytesRead,
                            updateTotalBytes = total,
                            updateDownloadProgress = progress,
                        )
                    }
                }
                // The path is saved before onReady, so a repeat call can reuse the file instead of
                // downloading again.
                _uiState.update {
                    it.copy(
                        isDownloadingUpdate = false,
                        updateDownloadProgress = 1f,
                        downloadedUpdateFilePath = file.absolutePath,
                        updateError = null,
                    )
                }
                onReady(file)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isDownloadingUpdate = false,
                        updateError = error.message ?: "Ошибка загрузки обновления",
                    )
                }
            }
        }
    }

    private fun verifySavedSessionAndLoad() {
        viewModelScope.launch {
            loadAllData(showFullLoader = true)
            val me = repository.fetchMe()
            // Signs out only when the server answered and said no. A network error keeps the
            // cached session usable offline.
            if (!me.authenticated && !me.networkError) {
                handleLocalSignOut()
                return@launch
            }

            if (me.authenticated) {
                // Blank server values never overwrite stored ones. The state copy below uses
                // ifBlank and null fallbacks the same way.
                if (me.displayName.isNotBlank()) {
                    store.updateDisplayName(me.displayName)
                }
                me.tokensBalance?.let { store.saveTokensBalance(it) }
                _uiState.update { state ->
                    state.copy(
                        userEmail = me.email.ifBlank { state.userEmail.orEmpty() },
                        userDisplayName = me.displayName.ifBlank { state.userDisplayName },
                        tokensBalance = me.tokensBalance ?: state.tokensBalance,
                        trackCostTokens = me.trackCostTokens ?: state.trackCostTokens,
                    )
                }
            }
        }
    }

    fun showPlaybackNotice(message: String) {
        // Cancelling first stops an older timer from clearing this newer message early.
        noticeJob?.cancel()
        _uiState.update { it.copy(playbackNotice = message) }
        noticeJob = viewModelScope.launch {
            // The notice stays visible for 3.4 seconds.
            delay(3_400)
            _uiState.update { it.copy(playbackNotice = null) }
        }
    }

    fun onAuthEmailChanged(value: String) {
        _uiState.update {
            it.copy(
                auth = it.auth.copy(
                    email = value.lowercase(Locale.ROOT),
                    cooldownLeft = 0,
                    error = null,
                    info = null,
                )
            )
        }
    }

    /*
     * Drives the email one-time-code sign-in flow through one mutable UI state. submitAuthEmail asks
     * the repository to send a code and moves the auth step to CODE. onAuthOtpChanged collects digits
     * and starts verification once there are six. onAuthEditEmail returns to the email step. Each
     * request runs in viewModelScope and sets isLoading for its duration, and the entry points check
     * that flag so a second request is not started while one is pending.
     */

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
                        isAuthenticated = true,
                        auth = AuthUiState(email = result.email),
                        userEmail = result.email,
                        userDisplayName = session?.displayName.orEmpty(),
                        tokensBalance = result.tokensBalance,
                        trackCostTokens = result.trackCostTokens,
                        selectedTab = HomeTab.FEED,
                        query = "",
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

    /*
     * Keeps the whole screen state in one state flow, first filled from values the favorites store has
     * saved. Each action follows the same steps: check the input, launch a coroutine in
     * viewModelScope, set a busy flag, call the repository, then copy either the result or an error
     * message back into state. Signing out first calls the remote logout, then clears the local token,
     * the poll job, playback, the stored session and the cached lists.
     */

    fun resendAuthCode() {
        val state = _uiState.value.auth
        // Returns early while a request is running or the cooldown is above zero, so repeated taps
        // send no duplicate request.
        if (state.isLoading || state.cooldownLeft > 0) return
        val email = state.email.trim().lowercase()
        if (email.isBlank()) return
        viewModelScope.launch {
            _uiState.update { it.copy(auth = it.auth.copy(isLoading = true, error = null, info = null)) }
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
                            otp = "",
                            codeExhausted = false,
                            error = null,
                            info = "Новый код отправлен на $email",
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
            _uiState.update { it.copy(isSavingProfile = true, profileError = null) }
            try {
                val saved = repository.updateDisplayName(name)
                store.updateDisplayName(saved)
                // The name returned by the repository, which may differ from the input, is stored
                // and then written into every owned track in the three lists and in chat
                // attachments, so they show it without a reload.
                _uiState.update { state ->
                    state.copy(
                        userDisplayName = saved,
                        isSavingProfile = false,
                        profileError = null,
                        myTracks = state.myTracks.map { if (it.isOwner) it.copy(artist = saved) else it },
                        feedTracks = state.feedTracks.map { if (it.isOwner) it.copy(artist = saved) else it },
                        likedTracks = state.likedTracks.map { if (it.isOwner) it.copy(artist = saved) else it },
                        chatMessages = state.chatMessages.map { msg -> if (msg.track?.isOwner == true) msg.copy(track = msg.track.copy(artist = saved)) else msg },
                    )
                }
                showPlaybackNotice("Имя автора обновлено: $saved")
                // Runs only after state is updated. On failure it is never called.
                onSaved()
            } catch (error: Throwable) {
                _uiState.update { it.copy(isSavingProfile = false, profileError = error.message ?: "Не удалось сохранить имя") }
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
                isAuthenticated = false,
                userEmail = null,
                userDisplayName = "",
                tokensBalance = 100.0,
                auth = AuthUiState(email = email),
                query = "",
                feedTracks = emptyList(),
                myTracks = emptyList(),
                likedTracks = emptyList(),
                activeJob = null,
                chatMessages = emptyList(),
                chatInputText = "",
                chatReplyTo = null,
                chatError = null,
            )
        }
    }

    /*
     * Holds the music screen's state in one StateFlow and rebuilds it from four concurrent loads:
     * feed, own tracks, liked tracks and chat. loadAllData sets the loading flags, awaits all four
     * loads, caches liked tracks and the token balance in the store, then merges the results into
     * state. A load that returns null keeps the previous value. A generating job found in the results
     * has its id passed to startPollingJob.
     */

    fun loadAllData(showFullLoader: Boolean) {
        // Cancelling the earlier load means overlapping refreshes cannot write state out of order,
        // so the newest call wins.
        loadAllJob?.cancel()
        loadAllJob = viewModelScope.launch {
            // The full loader shows only for sections that are still empty. For example, with feed
            // loaded and chat empty, showFullLoader true gives isFeedLoading false and isChatLoading
            // true. A refresh (false) sets only isRefreshing.
            _uiState.update {
                it.copy(
                    isFeedLoading = showFullLoader && it.feedTracks.isEmpty(),
                    isRefreshing = !showFullLoader,
                    isMyTracksLoading = showFullLoader && it.myTracks.isEmpty(),
                    isChatLoading = showFullLoader && it.chatMessages.isEmpty(),
                    feedError = null
                )
            }
            val query = _uiState.value.query.trim()
            try {
                val feedDeferred = async { loadAllDataFeed(this@ValbefenViewModel, query) }
                val mineDeferred = async { loadAllDataMine(this@ValbefenViewModel) }
                val likedDeferred = async { loadAllDataLiked(this@ValbefenViewModel) }
                val chatDeferred = async { loadAllDataChat(this@ValbefenViewModel) }
                // Only the feed is fatal, because getOrThrow sends its error to the catch below.
                // The other three loads may be null and then fall back to the existing state.
                val feedTracks = feedDeferred.await().getOrThrow()
                val mine = mineDeferred.await()
                val liked = likedDeferred.await()
                val chat = chatDeferred.await()

                liked?.let { store.saveLikedCache(it) }
                // The chat balance takes priority over the balance from own tracks.
                val balance = chat?.tokensBalance ?: mine?.tokensBalance
                balance?.let { store.saveTokensBalance(it) }

                // The chat's job counts only while it is generating. Otherwise the first
                // generating job from own tracks is used.
                val activeJob = chat?.activeJob?.takeIf { it.status == "generating" }
                    ?: mine?.activeJobs?.firstOrNull { it.status == "generating" }

                _uiState.update { state ->
                    state.copy(
                        isFeedLoading = false,
                        isRefreshing = false,
                        isMyTracksLoading = false,
                        isChatLoading = false,
                        feedTracks = feedTracks,
                        myTracks = mine?.tracks ?: state.myTracks,
                        likedTracks = liked ?: state.likedTracks,
                        chatMessages = chat?.messages ?: state.chatMessages,
                        chatVoiceMode = chat?.voiceMode ?: state.chatVoiceMode,
                        isFishConfigured = chat?.fishConfigured ?: state.isFishConfigured,
                        tokensBalance = balance ?: state.tokensBalance,
                        trackCostTokens = chat?.trackCostTokens ?: mine?.trackCostTokens ?: state.trackCostTokens,
                        // Keep the previous job only while it is still generating
                        activeJob = activeJob ?: state.activeJob?.takeIf { it.status == "generating" },
                        chatActivity = when {
                            // An active job shows as generating. If no message is being sent, the
                            // status is online. Otherwise the current activity is left unchanged.
                            activeJob != null -> ChatProducerActivity.GENERATING_TRACK
                            !state.isChatSending -> ChatProducerActivity.ONLINE
                            else -> state.chatActivity
                        },
                        feedError = null
                    )
                }
                // Polling starts only after the merged state has been published.
                activeJob?.let { startPollingJob(it.id) }
            } catch (cause: Throwable) {
                // On failure the loading flags are cleared but the lists already shown are kept. A
                // fixed text is used when the cause has no message.
                _uiState.update {
                    it.copy(
                        isFeedLoading = false,
                        isRefreshing = false,
                        isMyTracksLoading = false,
                        isChatLoading = false,
                        feedError = cause.message ?: "Не удалось загрузить треки"
                    )
                }
            }
        }
    }

    fun refreshAll() {
        checkForAppUpdate()
        loadAllData(showFullLoader = false)
    }

    fun setDarkTheme(isDark: Boolean) {
        // The theme is persisted first so it survives a restart, then mirrored in state.
        store.setDarkTheme(isDark)
        _uiState.update { it.copy(isDarkTheme = isDark) }
    }

    fun selectTab(tab: HomeTab) {
        _uiState.update { it.copy(selectedTab = tab) }
        // The chat is fetched on opening the create tab only when it is empty and not already
        // loading.
        if (tab == HomeTab.CREATE && _uiState.value.chatMessages.isEmpty() && !_uiState.value.isChatLoading) {
            refreshChatOnly()
        }
    }

    /*
     * Keeps one MutableStateFlow of ValbefenUiState, seeded from persisted FavoritesStore values, and
     * every action rewrites it through update with copy. Chat refresh and feed search call
     * MusicRepository in viewModelScope coroutines and catch failures, so loading flags are always
     * cleared. All searches share one searchJob, so a newer query or submit cancels the pending one. A
     * voice mode change updates state first and then sends the change without waiting.
     */

    private fun refreshChatOnly() {
        viewModelScope.launch {
            // Only show the loading indicator when there is nothing to display yet
            _uiState.update { it.copy(isChatLoading = it.chatMessages.isEmpty()) }
            // runCatching turns any thrown failure into null, so the else branch only clears the
            // loading flag and keeps the old messages.
            val response = runCatching { repository.fetchChat() }.getOrNull()
            if (response != null) {
                response.tokensBalance?.let(store::saveTokensBalance)
                // Only a job with status "generating" counts; if the response has none, a
                // previously held job is kept while it is still generating.
                val chatJob = response.activeJob?.takeIf { job -> job.status == "generating" }
                _uiState.update { state ->
                    state.copy(
                        tokensBalance = response.tokensBalance ?: state.tokensBalance,
                        trackCostTokens = response.trackCostTokens ?: state.trackCostTokens,
                        activeJob = chatJob ?: state.activeJob?.takeIf { job -> job.status == "generating" },
                        chatMessages = response.messages,
                        isChatLoading = false,
                        chatVoiceMode = response.voiceMode,
                        isFishConfigured = response.fishConfigured,
                        chatActivity = when {
                            // A generating job wins; otherwise ONLINE is shown unless a send is in
                            // flight, which keeps the current activity.
                            chatJob != null -> ChatProducerActivity.GENERATING_TRACK
                            !state.isChatSending -> ChatProducerActivity.ONLINE
                            else -> state.chatActivity
                        },
                    )
                }
                // Polling starts only after the state already holds the job.
                chatJob?.let { startPollingJob(it.id) }
            } else {
                _uiState.update { it.copy(isChatLoading = false) }
            }
        }
    }

    fun onQueryChanged(newQuery: String) {
        _uiState.update { it.copy(query = newQuery, feedError = null) }
        // Cancelling restarts the 250 ms wait: three keystrokes 100 ms apart cause one fetch, 250
        // ms after the last.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Debounce typing before hitting the feed
            delay(250)
            fetchFilteredFeed(newQuery)
        }
    }

    fun submitSearch() {
        // Skips the debounce and uses the query already stored in state.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            fetchFilteredFeed(_uiState.value.query)
        }
    }

    private suspend fun fetchFilteredFeed(query: String) {
        // The query is trimmed first; on failure the exception message, or a fallback text,
        // becomes feedError. The search job's own cancellation (a newer query) is passed on.
        runCatching { repository.fetchFeedTracks(query = query.trim()) }
            .onSuccess { tracks -> _uiState.update { it.copy(feedTracks = tracks, isFeedLoading = false, feedError = null) } }
            .onFailure { e -> if (e is CancellationException) throw e }
            .onFailure { e -> _uiState.update { it.copy(isFeedLoading = false, feedError = e.message ?: "Ошибка поиска") } }
    }

    fun onChatInputChanged(value: String) {
        // Input is capped at 3000 characters, and each edit clears any earlier chat error.
        _uiState.update { it.copy(chatInputText = value.take(3000), chatError = null) }
    }

    fun setChatReplyTo(message: ChatMessage?) {
        _uiState.update { it.copy(chatReplyTo = message) }
    }

    fun cycleChatVoiceMode() {
        // The mode is computed once, so the state, the notice and the request all use the same
        // value.
        val mode = _uiState.value.chatVoiceMode.next()
        _uiState.update { it.copy(chatVoiceMode = mode) }
        showPlaybackNotice(
            when (mode) {
                VoiceMode.TEXT -> "Продюсер будет отвечать текстом"
                VoiceMode.ALWAYS -> "Продюсер будет отвечать голосом"
            },
        )
        viewModelScope.launch {
            // A failed server update is ignored; the local mode stays changed.
            runCatching { repository.updateChatVoiceMode(mode) }
        }
    }

    private fun isTrackGeneratingNow(): Boolean {
        val state = _uiState.value
        // A brief awaiting confirmation also counts as generating.
        return state.activeJob?.status == "generating" || state.isConfirmingBriefId != null
    }

    /*
     * Runs the send path of the producer chat. A trimmed input appears at once as an optimistic
     * "sending" message and is sent through the repository in a coroutine. If the send fails, that
     * message is rolled back and the text restored; if it succeeds, the message is replaced by the
     * server's turn. Every change goes through one MutableStateFlow via update, so each write builds
     * on the latest state. A successful turn is folded into the capped message list, brief states,
     * voice mode, token counts and active job, and a newly generating job starts polling.
     */

    fun sendChatTextMessage() {
        val current = _uiState.value
        val text = current.chatInputText.trim()
        // Returns with no state change, so a blank input, a send already in flight or a generating
        // track leaves the typed text untouched.
        if (text.isBlank() || current.isChatSending || isTrackGeneratingNow()) return
        // Captured before the update below clears chatReplyTo, so the request still carries the
        // replied-to id.
        val replyTo = current.chatReplyTo
        // The local_ prefix plus a random UUID gives an id that later steps use to find this entry
        // and either remove or replace it.
        val optimistic = ChatMessage(
            id = "local_${UUID.randomUUID()}",
            role = "user",
            kind = "text",
            text = text,
            createdAt = System.currentTimeMillis(),
            status = "sending",
            replyTo = replyTo?.toReplyPreview()
        )
        // RECORDING_VOICE needs both Fish configured and voice mode ALWAYS; any other combination
        // shows TYPING.
        val optimisticStatus =
            if (current.isFishConfigured && current.chatVoiceMode == VoiceMode.ALWAYS) {
                ChatProducerActivity.RECORDING_VOICE
            } else ChatProducerActivity.TYPING
        // takeLast(20) caps the list, so with 20 messages already shown the oldest drops when the
        // optimistic one is added.
        _uiState.update {
            it.copy(
                chatMessages = (it.chatMessages + optimistic).takeLast(MAX_CHAT_MESSAGES),
                chatInputText = "",
                chatReplyTo = null,
                isChatSending = true,
                chatError = null,
                chatActivity = optimisticStatus
            )
        }
        viewModelScope.launch {
            try {
                val response = repository.sendChatText(text, replyTo?.id)
                if (!response.ok) {
                    _uiState.update {
                        // ifBlank puts the sent text back only if the user has not typed something
                        // new while waiting.
                        it.copy(
                            isChatSending = false,
                            chatActivity = if (it.activeJob?.status == "generating")
                                ChatProducerActivity.GENERATING_TRACK
                            else ChatProducerActivity.ONLINE,
                            chatMessages = it.chatMessages.filterNot { m -> m.id == optimistic.id },
                            chatInputText = it.chatInputText.ifBlank { text },
                            chatError = response.error.ifBlank { "Не удалось отправить сообщение" }
                        )
                    }
                    // The notice falls back to a different default text than chatError
                    // does.
                    showPlaybackNotice(response.error.ifBlank { "Не удалось получить ответ продюсера" })
                    return@launch
                }
                applyChatTurnResponse(optimisticId = optimistic.id, res = response)
            } catch (e: Throwable) {
                // A throwable with no message gets a fixed network-error text; rollback then
                // mirrors the failed-response branch.
                val msg = e.message ?: "Ошибка сети"
                _uiState.update {
                    it.copy(
                        isChatSending = false,
                        chatActivity = if (it.activeJob?.status == "generating")
                            ChatProducerActivity.GENERATING_TRACK
                        else ChatProducerActivity.ONLINE,
                        chatMessages = it.chatMessages.filterNot { m -> m.id == optimistic.id },
                        chatInputText = it.chatInputText.ifBlank { text },
                        chatError = msg
                    )
                }
                showPlaybackNotice(msg)
            }
        }
    }

    private fun applyChatTurnResponse(optimisticId: String, res: ChatTurnResponse) {
        // The balance is persisted before the UI state changes.
        res.tokensBalance?.let { store.saveTokensBalance(it.toDouble()) }
        // Playback stops only when the server cleared the chat and the state shows a voice message
        // as current.
        if (res.chatCleared && _uiState.value.currentVoiceMessageId != null) {
            stopAllPlayback()
        }
        // Only a generating job counts, so any other job status leaves activeJob and polling as
        // they were.
        val activeJob = res.activeJob?.takeIf { it.status == "generating" }
        val hasNewBrief = res.assistantMessages.any { it.kind == "brief" }
        _uiState.update { current ->
            val finalMessages = if (res.messages != null) {
                res.messages.filterNot { it.kind == "generation_status" }.takeLast(MAX_CHAT_MESSAGES)
            } else {
                var nextMessages = current.chatMessages
                    .mapNotNull { msg ->
                        when {
                            // The optimistic entry is swapped for the server's user message at the
                            // same position.
                            msg.id == optimisticId -> res.userMessage
                            msg.kind == "generation_status" -> null
                            else -> {
                                // A new brief supersedes pending ones; otherwise a started job marks them started
                                var updated = msg
                                // Superseding wins: if a reply has a new brief and also starts a
                                // job, pending briefs become superseded, not started.
                                if (hasNewBrief && msg.kind == "brief" && msg.brief?.state == "pending") {
                                    updated = updated.copy(brief = updated.brief!!.copy(state = "superseded"))
                                } else if (activeJob != null && msg.kind == "brief" && msg.brief?.state == "pending") {
                                    updated = updated.copy(brief = updated.brief!!.copy(state = "started"))
                                }
                                updated
                            }
                        }
                    }
                // Ids already in the list are skipped, so an assistant message the list already
                // holds is not appended twice.
                val seen = nextMessages.map { it.id }.toHashSet()
                res.assistantMessages
                    .filter { it.kind != "generation_status" && it.id !in seen }
                    .forEach { nextMessages = nextMessages + it }
                // The cap applies after appending, so 19 kept messages plus 3 new ones gives 22,
                // trimmed to the last 20.
                nextMessages.takeLast(MAX_CHAT_MESSAGES)
            }
            current.copy(
                isChatSending = false,
                chatMessages = finalMessages,
                chatVoiceMode = res.voiceMode,
                isFishConfigured = res.fishConfigured,
                tokensBalance = res.tokensBalance?.toDouble() ?: current.tokensBalance,
                trackCostTokens = res.trackCostTokens?.toDouble() ?: current.trackCostTokens,
                chatReplyTo = if (res.chatCleared) null else current.chatReplyTo,
                chatActivity = if (activeJob != null)
                    ChatProducerActivity.GENERATING_TRACK
                else ChatProducerActivity.ONLINE,
                activeJob = activeJob ?: current.activeJob,
                jobElapsedSec = if (activeJob != null && current.activeJob?.id != activeJob.id) {
                    0
                } else current.jobElapsedSec,
                chatError = null
            )
        }
        // Runs after the state commit, so the recording is cancelled and polling starts only once
        // the UI already shows GENERATING_TRACK.
        if (activeJob != null) {
            cancelVoiceRecording()
            _uiState.update {
                it.copy(chatReplyTo = null)
            }
            startPollingJob(activeJob.id)
        }
    }

    /*
     * Holds the screen state for the producer chat, track generation and voice recording in one
     * MutableStateFlow. Each public action first reads the current value to reject conflicting
     * requests, then updates the state. Repository calls run in viewModelScope. On failure, each
     * action restores or clears the state it changed and reports the error through showPlaybackNotice.
     * Confirming a brief hands control to startPollingJob only after the returned job is stored as
     * activeJob.
     */

    fun confirmTrackBrief(brief: TrackBrief) {
        val state = _uiState.value
        // Blocks a second confirmation while one is in flight; every exit of the coroutine below
        // (failed response, exception, success) resets isConfirmingBriefId to null.
        if (state.isConfirmingBriefId != null) return
        if (state.activeJob?.status == "generating") return
        // Uses the locally held balance and cost, so with a balance of 5 and a cost of 10 the
        // notice is shown and no request is made.
        if (state.tokensBalance < state.trackCostTokens) {
            showPlaybackNotice(
                "Недостаточно токенов: нужно ~${formatTokensRu(state.trackCostTokens)}, на балансе ${formatTokensRu(state.tokensBalance)}",
            )
            return
        }
        // Any recording in progress is cancelled before confirmation starts.
        cancelVoiceRecording()
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    chatReplyTo = null,
                    isConfirmingBriefId = brief.id,
                    chatError = null,
                )
            }
            try {
                val response = repository.confirmChatBrief(brief.id)
                val balance = response.tokensBalance
                // The returned balance is saved even when the response reports failure, so the
                // stored balance follows the server either way.
                if (balance != null) {
                    store.saveTokensBalance(balance)
                }
                // A response without a job counts as a failure even if ok is true, because the
                // polling below needs a job id.
                if (!response.ok || response.job == null) {
                    _uiState.update {
                        it.copy(
                            tokensBalance = response.tokensBalance ?: it.tokensBalance,
                            isConfirmingBriefId = null,
                        )
                    }
                    showPlaybackNotice(response.error.ifBlank { "Не удалось запустить генерацию" })
                    return@launch
                }
                _uiState.update {
                    // Drops old generation_status entries, marks the confirmed brief as started
                    // and keeps the last 20; for example, 25 messages containing 3 status entries
                    // become 22, of which the last 20 remain.
                    val updated = it.chatMessages
                        .filterNot { msg -> msg.kind == "generation_status" }
                        .map { msg ->
                            if (msg.kind == "brief" && msg.brief?.id == brief.id) {
                                msg.copy(brief = msg.brief.copy(state = "started"))
                            } else {
                                msg
                            }
                        }
                        .takeLast(MAX_CHAT_MESSAGES)
                    it.copy(
                        isConfirmingBriefId = null,
                        tokensBalance = response.tokensBalance ?: it.tokensBalance,
                        trackCostTokens = response.trackCostTokens ?: it.trackCostTokens,
                        activeJob = response.job,
                        jobElapsedSec = 0,
                        chatActivity = ChatProducerActivity.GENERATING_TRACK,
                        chatMessages = updated,
                    )
                }
                startPollingJob(response.job.id)
            } catch (error: Throwable) {
                // On an exception only the confirming flag is cleared; balance, messages and
                // activeJob keep their earlier values.
                _uiState.update { it.copy(isConfirmingBriefId = null) }
                showPlaybackNotice(error.message ?: "Ошибка сети")
            }
        }
    }

    /**
     * The reply target is the newest brief message with the same id, or null if none exists;
     * existing draft text is kept, and the prompt is prefilled only when the input is blank.
     */
    fun requestBriefEdit(brief: TrackBrief) {
        if (isTrackGeneratingNow()) return
        val reply = _uiState.value.chatMessages
            .lastOrNull { it.kind == "brief" && it.brief?.id == brief.id }
        _uiState.update {
            it.copy(
                chatReplyTo = reply,
                chatInputText = if (it.chatInputText.isBlank()) {
                    "Давай поправим в брифе: "
                } else {
                    it.chatInputText
                },
            )
        }
    }

    fun deleteChatMessage(message: ChatMessage) {
        // Messages whose id starts with local_ are ignored entirely, and nothing is sent to the
        // repository.
        if (message.id.startsWith("local_")) return
        if (_uiState.value.currentVoiceMessageId == message.id) {
            stopAllPlayback()
        }
        // A snapshot taken before the optimistic removal; if the delete call throws, the list is
        // put back to this snapshot.
        val previous = _uiState.value.chatMessages
        _uiState.update { state ->
            state.copy(
                chatMessages = state.chatMessages.filterNot { it.id == message.id },
                chatReplyTo = if (state.chatReplyTo?.id == message.id) null else state.chatReplyTo,
            )
        }
        viewModelScope.launch {
            try {
                repository.deleteChatMessage(message.id)
            } catch (error: Throwable) {
                _uiState.update { it.copy(chatMessages = previous) }
                showPlaybackNotice(error.message ?: "Не удалось удалить сообщение")
            }
        }
    }

    /**
     * Returns true only when the recorder actually started, so a false result leaves no recording
     * state set.
     */
    fun startVoiceRecording(): Boolean {
        if (isTrackGeneratingNow()) {
            showPlaybackNotice("Идёт генерация трека — чат откроется после готовности")
            return false
        }
        if (_uiState.value.isChatSending) {
            showPlaybackNotice("Дождитесь ответа продюсера")
            return false
        }
        // Playback and any old draft are cleared before the recorder starts, so a failed start
        // leaves no stale draft behind.
        stopAllPlayback()
        discardVoiceDraftInternal()
        if (!voiceRecorder.start()) {
            showPlaybackNotice("Не удалось запустить запись микрофона")
            return false
        }
        _uiState.update {
            it.copy(
                isRecordingVoice = true,
                isVoiceRecordingLocked = false,
                isVoiceRecordingPaused = false,
                voiceRecordingElapsedMs = 0L,
                // Flat baseline for the meter until real levels arrive
                voiceLiveBars = List(36) { 0.08f },
                voiceDraft = null,
            )
        }
        // The meter loop starts only after isRecordingVoice is set, following the baseline levels
        // set above.
        startRecordMeterLoop()
        return true
    }

    /*
     * Drives the chat's voice-message recording flow, from live capture through an optional paused
     * draft to sending it as an optimistic chat message. While recording, a coroutine polls the
     * recorder and pushes elapsed time, level and waveform bars into the shared UI state flow. Every
     * path out of recording, whether pause, cancel or send, stops that loop and resets the recording
     * flags in the same state. Sending first shows a local placeholder message, then uploads the file
     * and either hands the server response on or removes the placeholder and reports the error.
     */

    private fun startRecordMeterLoop() {
        recordMeterJob?.cancel()
        recordMeterJob = viewModelScope.launch {
            // The loop ends by itself once isRecordingVoice turns false, so clearing that flag
            // elsewhere is enough to stop polling.
            while (isActive && _uiState.value.isRecordingVoice) {
                val paused = _uiState.value.isVoiceRecordingPaused
                // While paused the level is forced to 0 instead of sampling the microphone, so the
                // meter drops flat.
                val level = if (paused) 0f else voiceRecorder.sampleAmplitudeNormalized()
                val elapsed = voiceRecorder.getElapsedMs()
                // Asks for 36 bars each tick, so the live waveform keeps a fixed width however
                // long the recording gets.
                val bars = voiceRecorder.getLiveWaveformBars(36)
                _uiState.update {
                    it.copy(
                        voiceRecordingElapsedMs = elapsed,
                        voiceRecordingAmplitude = level,
                        voiceLiveBars = bars
                    )
                }
                // Sends automatically once the two-minute recording limit is reached.
                if (elapsed >= 120_000L && !paused) {
                    finishAndSendVoiceRecording()
                    // finishAndSendVoiceRecording has already reset the state, and the break keeps
                    // this loop from running another tick.
                    break
                }
                // With a 50 ms delay the UI gets about 20 updates per second.
                delay(50L)
            }
        }
    }

    fun lockVoiceRecording() {
        // Locking only applies to a recording in progress; otherwise the call does nothing.
        if (_uiState.value.isRecordingVoice) {
            _uiState.update { it.copy(isVoiceRecordingLocked = true) }
        }
    }

    fun pauseVoiceRecordingToDraft() {
        if (!_uiState.value.isRecordingVoice) {
            return
        }
        recordMeterJob?.cancel()
        // If the recorder returns no draft, the whole recording is discarded and the user is told
        // it was too short.
        val draft = voiceRecorder.stopToDraft() ?: run {
            cancelVoiceRecording()
            showPlaybackNotice("Запись слишком короткая — удерживайте кнопку дольше")
            return
        }
        // isRecordingVoice becomes false, so the meter loop exits, and the draft stays in state
        // until it is sent or cancelled.
        _uiState.update {
            it.copy(
                isRecordingVoice = false,
                isVoiceRecordingLocked = true,
                voiceRecordingAmplitude = 0f,
                voiceDraft = draft,
                isVoiceRecordingPaused = true
            )
        }
    }

    fun cancelVoiceRecording() {
        recordMeterJob?.cancel()
        voiceRecorder.cancelAndDelete()
        if (_uiState.value.isPlayingDraft) {
            stopAllPlayback()
        }
        // This has to run before voiceDraft is cleared below, because it reads the draft's file
        // path from the current state.
        discardVoiceDraftInternal()
        _uiState.update {
            it.copy(
                isRecordingVoice = false,
                isVoiceRecordingLocked = false,
                isVoiceRecordingPaused = false,
                voiceRecordingElapsedMs = 0L,
                voiceRecordingAmplitude = 0f,
                voiceDraft = null,
                voiceLiveBars = emptyList()
            )
        }
    }

    fun finishAndSendVoiceRecording() {
        // A voice message is never sent while a track is being generated; the recording is
        // discarded instead.
        if (isTrackGeneratingNow()) {
            cancelVoiceRecording()
            return
        }

        // A paused draft takes priority; only when there is none is a live recording stopped and
        // turned into one.
        var draft = _uiState.value.voiceDraft
        if (draft != null) {
            if (_uiState.value.isPlayingDraft) {
                stopAllPlayback()
            }
        } else if (_uiState.value.isRecordingVoice) {
            recordMeterJob?.cancel()
            draft = voiceRecorder.stopToDraft()
        }

        // The state is reset before the send check, so the recording UI clears even when there is
        // nothing to send.
        _uiState.update {
            it.copy(
                isRecordingVoice = false,
                isVoiceRecordingLocked = false,
                isVoiceRecordingPaused = false,
                voiceRecordingElapsedMs = 0L,
                voiceRecordingAmplitude = 0f,
                voiceDraft = null,
                voiceLiveBars = emptyList()
            )
        }

        if (draft == null) {
            showPlaybackNotice("Удерживайте микрофон, чтобы записать голосовое")
            return
        }

        sendVoiceDraftFile(draft)
    }

    private fun sendVoiceDraftFile(draft: VoiceDraft) {
        val file = File(draft.filePath)
        // A missing file returns silently, with no placeholder message and no notice.
        if (!file.exists()) {
            return
        }
        // The reply target is read before chatReplyTo is cleared below, so its id still reaches
        // the upload.
        val replyTo = _uiState.value.chatReplyTo
        val localId = "local_${UUID.randomUUID()}"
        // Very short clips show at least half a second: 300 ms gives 0.3, raised to 0.5, while
        // 4200 ms gives 4.2.
        val durationSec = (draft.durationMs / 1000f).coerceAtLeast(0.5f)
        val optimistic = ChatMessage(
            id = localId,
            role = "user",
            kind = "voice",
            text = "",
            createdAt = System.currentTimeMillis(),
            status = "sending",
            replyTo = replyTo?.toReplyPreview(),
            voice = ChatVoiceAttachment(
                url = draft.filePath,
                durationSec = durationSec,
                waveformB64 = draft.waveformB64,
            )
        )
        // The producer shows as recording voice only when the Fish voice is configured and the
        // chat mode is not text; otherwise it shows typing.
        val wantFishVoice = _uiState.value.isFishConfigured && _uiState.value.chatVoiceMode != VoiceMode.TEXT
        _uiState.update {
            it.copy(
                chatMessages = (it.chatMessages + optimistic).takeLast(MAX_CHAT_MESSAGES),
                chatReplyTo = null,
                chatActivity = if (wantFishVoice) {
                    ChatProducerActivity.RECORDING_VOICE
                } else {
                    ChatProducerActivity.TYPING
                },
                isChatSending = true,
                chatError = null
            )
        }
        viewModelScope.launch {
            try {
                val response = repository.sendChatVoice(file, replyTo?.id)
                // The local file is deleted once the request returns, whatever the result, and
                // again in the catch block.
                runCatching { file.delete() }
                if (!response.ok) {
                    val errText = response.error.ifBlank { "Не удалось отправить голосовое" }
                    _uiState.update {
                        it.copy(
                            chatMessages = it.chatMessages.filterNot { msg -> msg.id == localId },
                            chatError = errText,
                            chatActivity = if (it.activeJob?.status == "generating") {
                                ChatProducerActivity.GENERATING_TRACK
                            } else {
                                ChatProducerActivity.ONLINE
                            },
                            isChatSending = false
                        )
                    }
                    showPlaybackNotice(response.error.ifBlank { "Не удалось обработать голосовое" })
                    return@launch
                }
                // On success, localId is passed along with the response so the placeholder can be
                // matched to the server's turn.
                applyChatTurnResponse(localId, response)
            } catch (error: Throwable) {
                runCatching { file.delete() }
                val msg = error.message ?: "Ошибка отправки голосового"
                _uiState.update {
                    it.copy(
                        chatMessages = it.chatMessages.filterNot { item -> item.id == localId },
                        chatError = msg,
                        chatActivity = if (it.activeJob?.status == "generating") {
                            ChatProducerActivity.GENERATING_TRACK
                        } else {
                            ChatProducerActivity.ONLINE
                        },
                        isChatSending = false
                    )
                }
                showPlaybackNotice(msg)
            }
        }
    }

    private fun discardVoiceDraftInternal() {
        val path = _uiState.value.voiceDraft?.filePath
        // A null or blank path is skipped, and a failed delete is swallowed by runCatching.
        if (!path.isNullOrBlank()) {
            runCatching { File(path).delete() }
        }
    }

    /*
     * Keeps the music screen's UI state and drives background polling of a track-generation job. The
     * state flow is seeded once from the persistent favorites store, and later updates go through copy
     * inside update. The poll loop asks the repository for the job's status, saves any reported token
     * balance to the store, and folds the result into the state. On a final status it also pulls the
     * chat, shows a notice and stops.
     */

    // Polls the generation job every two seconds until it completes or fails,
    // then refreshes the chat and updates the UI state.
    private fun startPollingJob(jobId: String) {
        // Cancelling first keeps two loops from writing the same state at once for different jobs.
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before the request, so the first status check happens two seconds
                // after polling starts.
                delay(2000L)
                // A failed or null fetch skips this round and tries again after the next delay.
                val result = runCatching { repository.fetchJobStatus(jobId) }.getOrNull() ?: continue
                val job = result.job
                // The balance is saved before the status branch, so it is stored even for a status
                // that none of the branches handle.
                result.tokensBalance?.let { store.saveTokensBalance(it) }
                when (job.status) {
                    "completed" -> {
                        val completedTrack = job.track
                        val chatSync = runCatching { repository.fetchChat() }.getOrNull()
                        // The finished track moves to the front of myTracks with any older copy of
                        // it removed, so [B, A] with A completed becomes [A, B]. The balance comes
                        // from the chat sync first, then the job result, then the current value.
                        _uiState.update { state ->
                            state.copy(
                                activeJob = null,
                                jobElapsedSec = 0,
                                tokensBalance = chatSync?.tokensBalance ?: result.tokensBalance ?: state.tokensBalance,
                                myTracks = completedTrack?.let { completed ->
                                    listOf(completed) + state.myTracks.filter { it.id != completed.id }
                                } ?: state.myTracks,
                                chatMessages = chatSync?.messages ?: state.chatMessages,
                                chatActivity = if (state.isChatSending) state.chatActivity else ChatProducerActivity.ONLINE,
                            )
                        }
                        if (completedTrack != null) {
                            showPlaybackNotice("Трек «${completedTrack.title}» готов — слушайте в чате или «Моих треках»")
                        }
                        // Leaving the loop ends this coroutine, but pollJob still holds its
                        // finished Job.
                        break
                    }
                    "failed" -> {
                        val errorMessage = job.error ?: "Не удалось создать трек"
                        // A failed chat fetch leaves the current messages in place rather than
                        // clearing them.
                        val chatSync = runCatching { repository.fetchChat() }.getOrNull()
                        _uiState.update { state ->
                            state.copy(
                                activeJob = null,
                                jobElapsedSec = 0,
                                chatMessages = chatSync?.messages ?: state.chatMessages,
                                chatActivity = if (state.isChatSending) state.chatActivity else ChatProducerActivity.ONLINE,
                                tokensBalance = chatSync?.tokensBalance ?: result.tokensBalance ?: state.tokensBalance,
                            )
                        }
                        showPlaybackNotice(errorMessage)
                        break
                    }
                    "generating" -> _uiState.update {
                        it.copy(
                            activeJob = job,
                            tokensBalance = result.tokensBalance ?: it.tokensBalance,
                            chatMessages = it.chatMessages.map { message ->
                                if (message.jobId == job.id) {
                                    // Only chat messages whose jobId matches this job get the new
                                    // stage and status.
                                    message.copy(jobStage = job.stage, jobStatus = job.status)
                                } else {
                                    message
                                }
                            },
                            chatActivity = ChatProducerActivity.GENERATING_TRACK,
                        )
                    }
                }
            }
        }
    }

    /*
     * Holds the screen state in one flow and applies publish, delete and like changes to it. Each
     * change calls the repository and then patches every list that can hold the same track: own
     * tracks, feed, liked tracks and chat messages. Publish and delete share a busy-id set in the
     * state, which is cleared on both success and failure. Likes use a separate in-memory set and
     * update the UI before the request returns.
     */

    fun setTrackPublished(track: Track, published: Boolean) {
        // Returns at once while an earlier publish or delete for this track still holds its id in
        // busyTrackIds.
        if (track.id in _uiState.value.busyTrackIds) return
        viewModelScope.launch {
            _uiState.update { it.copy(busyTrackIds = it.busyTrackIds + track.id) }
            try {
                val updated = repository.setPublished(track.id, published)
                _uiState.update { state ->
                    val myTracks = state.myTracks.map { if (it.id == updated.id) updated else it }
                    // A published track is removed from the feed and added back only if it matches
                    // the current query, then the feed is re-sorted. For example, with feed [A, B]
                    // and updated B not matching the query, the result is [A]. An unpublished
                    // track is simply removed.
                    val feedTracks = if (updated.isPublished) {
                        val shouldShow = matchesCurrentQuery(updated, state.query)
                        state.feedTracks.filterNot { it.id == updated.id }
                            .let { if (shouldShow) sortFeed(it + updated) else it }
                    } else state.feedTracks.filterNot { it.id == updated.id }
                    state.copy(
                        myTracks = myTracks,
                        feedTracks = feedTracks,
                        likedTracks = state.likedTracks.map { if (it.id == updated.id) updated else it },
                        chatMessages = state.chatMessages.map { message ->
                            if (message.track?.id == updated.id) message.copy(track = updated) else message
                        },
                        busyTrackIds = state.busyTrackIds - track.id,
                    )
                }
                showPlaybackNotice(
                    if (published) "«${updated.title}» доступен для всех в ленте"
                    else "«${updated.title}» виден только вам"
                )
            } catch (error: Throwable) {
                _uiState.update { it.copy(busyTrackIds = it.busyTrackIds - track.id) }
                // On failure only the busy id is cleared, so every list keeps its previous track.
                // The error's message is shown, or a fallback text if it has none.
                showPlaybackNotice(error.message ?: "Не удалось изменить статус публикации")
            }
        }
    }

    fun deleteTrack(track: Track) {
        if (track.id in _uiState.value.busyTrackIds) return
        viewModelScope.launch {
            _uiState.update { it.copy(busyTrackIds = it.busyTrackIds + track.id) }
            try {
                // Playback stops before the delete request when the deleted track is the current
                // one, so it stays stopped even if the request then fails.
                if (_uiState.value.currentTrackId == track.id) stopAllPlayback()
                repository.deleteTrack(track.id)
                _uiState.update { state ->
                    val likedTracks = state.likedTracks.filterNot { it.id == track.id }
                    // The liked cache is saved with the already-filtered list, so it matches the
                    // state being written.
                    store.saveLikedCache(likedTracks)
                    state.copy(
                        myTracks = state.myTracks.filterNot { it.id == track.id },
                        feedTracks = state.feedTracks.filterNot { it.id == track.id },
                        likedTracks = likedTracks,
                        chatMessages = state.chatMessages.map { message ->
                            if (message.track?.id == track.id) {
                                // Messages stay in the chat but drop the track and are marked
                                // unavailable.
                                message.copy(track = null, trackDeleted = true)
                            } else {
                                message
                            }
                        },
                        busyTrackIds = state.busyTrackIds - track.id,
                    )
                }
                showPlaybackNotice("Трек «${track.title}» удалён")
            } catch (error: Throwable) {
                _uiState.update { it.copy(busyTrackIds = it.busyTrackIds - track.id) }
                showPlaybackNotice(error.message ?: "Не удалось удалить трек")
            }
        }
    }

    fun toggleLike(track: Track) {
        // add returns false when the id is already present, which blocks a second concurrent
        // toggle.
        if (!likeMutationsInFlight.add(track.id)) return
        val source = _uiState.value
        // The state's copy is preferred over the passed track, searched in feed, then own, then
        // liked. The flip therefore starts from the latest known isLiked. Unliking at a count of 0
        // stays at 0 through coerceAtLeast.
        val currentTrack = source.feedTracks.firstOrNull { it.id == track.id }
            ?: source.myTracks.firstOrNull { it.id == track.id }
            ?: source.likedTracks.firstOrNull { it.id == track.id }
            ?: track
        val nextLiked = !currentTrack.isLiked
        // Optimistic update; restored to currentTrack if the request fails.
        applyLikeUpdate(
            currentTrack.copy(
                isLiked = nextLiked,
                likesCount = (currentTrack.likesCount + if (nextLiked) 1 else -1).coerceAtLeast(0),
            )
        )
        viewModelScope.launch {
            try {
                // The server's isLiked and likesCount replace the optimistic values. When
                // result.track is null, the other fields come from currentTrack.
                val result = repository.toggleLike(currentTrack.id)
                applyLikeUpdate(
                    (result.track ?: currentTrack).copy(
                        isLiked = result.isLiked,
                        likesCount = result.likesCount,
                    )
                )
            } catch (_: Throwable) {
                // Any failure restores the track exactly as it was before the toggle.
                applyLikeUpdate(currentTrack)
            } finally {
                likeMutationsInFlight.remove(track.id)
            }
        }
    }

    /*
     * Holds the whole screen state in one StateFlow and drives playback of tracks, chat voice messages
     * and the recorded voice draft. The state is seeded from FavoritesStore at construction. After
     * that it changes only through _uiState.update, called by
     * the public play, seek and speed methods and by callbacks from the player controller. At most
     * one playback target is active: currentTrackId,
     * currentVoiceMessageId and isPlayingDraft are set together, and every stop path clears all three
     * along with position and duration. onCleared cancels the background jobs, then releases the
     * recorder and the player.
     */

    /**
     * Copies the new like flag and count into every list that can hold the track. The feed and
     * liked lists are re-sorted because likesCount is the primary sort key, and the liked cache is
     * saved from inside the update.
     */
    private fun applyLikeUpdate(updated: Track) {
        _uiState.update { current ->
            val feed = sortFeed(current.feedTracks.map { if (it.id == updated.id) it.copy(isLiked = updated.isLiked, likesCount = updated.likesCount) else it })
            val mine = current.myTracks.map { if (it.id == updated.id) it.copy(isLiked = updated.isLiked, likesCount = updated.likesCount) else it }
            val liked = sortFeed(
                if (updated.isLiked) {
                    // The track is removed before it is re-added, so repeated likes never leave
                    // duplicates in the list.
                    current.likedTracks.filterNot { it.id == updated.id } + updated.copy(isLiked = true)
                } else {
                    current.likedTracks.filterNot { it.id == updated.id }
                }
            )
            store.saveLikedCache(liked)
            current.copy(
                feedTracks = feed,
                myTracks = mine,
                likedTracks = liked,
                chatMessages = current.chatMessages.map { message ->
                    if (message.track?.id == updated.id) {
                        message.copy(
                            track = message.track.copy(
                                isLiked = updated.isLiked,
                                likesCount = updated.likesCount,
                            ),
                        )
                    } else {
                        message
                    }
                },
            )
        }
    }

    /**
     * Sorts by most likes first, with newer publishedAt (createdAt when unpublished) breaking ties.
     * For (5 likes, t=10), (5, t=20) and (7, t=1) the order is 7, then t=20, then t=10.
     */
    private fun sortFeed(list: List<Track>): List<Track> =
        list.sortedWith(ValbefenViewModelSortFeedThenByDescending(ValbefenViewModelSortFeedCompareByDescending()))

    /** آیا عنوان، هنرمند، ژانر یا پرامپتِ آهنگ شاملِ کوئری است؛ کوئریِ خالی همه را می‌پذیرد. */
    private fun matchesCurrentQuery(track: Track, query: String): Boolean {
        val normalizedQuery = query.trim().lowercase()
        if (normalizedQuery.isEmpty()) return true
        // The fields are joined with single spaces, so a query can match across a field boundary.
        // A title ending in "love" followed by the artist "me" matches "love me".
        val haystack = buildString {
            append(track.title)
            append(' ')
            append(track.artist)
            append(' ')
            append(track.genre)
            append(' ')
            append(track.prompt)
        }.lowercase()
        return haystack.contains(normalizedQuery)
    }

    /**
     * Stops the player and clears every playback target at once. Used when the user taps the track
     * that is already selected.
     */
    private fun stopAllPlayback() {
        player.stop()
        _uiState.update {
            it.copy(
                isPlaying = false,
                isBuffering = false,
                currentTrackId = null,
                currentVoiceMessageId = null,
                isPlayingDraft = false,
                playbackPositionMs = 0L,
                playbackDurationMs = 0L,
            )
        }
    }

    fun onTogglePlayStop(track: Track) {
        // Only the track id is compared, so tapping the selected track stops it even while it is
        // still loading.
        if (_uiState.value.currentTrackId == track.id) {
            // همان آهنگ در حال پخش است و کاربر «توقف» زده است.
            stopAllPlayback()
            return
        }
        // آهنگ جدید
        _uiState.update {
            // Selecting a new track clears any voice selection. The duration is preset from
            // metadata so the progress bar has a length before the player reports one: 215 s
            // becomes 215000 ms, and an unknown 0 stays 0.
            it.copy(
                isPlaying = false,
                isBuffering = true,
                isPlayingDraft = false,
                currentVoiceMessageId = null,
                currentTrackId = track.id,
                playbackPositionMs = 0L,
                playbackDurationMs = if (track.durationSec > 0) track.durationSec * 1000L else 0L,
            )
        }
        player.playTrack(track)
    }

    fun onTogglePlayVoiceMessage(message: ChatMessage) {
        val v = message.voice ?: return
        val st = _uiState.value
        // Tapping the same message toggles pause and resume according to the current isPlaying
        // value.
        if (st.currentVoiceMessageId == message.id) {
            // همان پیام: اگر در حال پخش است مکث کن، اگر در حال مکث است ادامه بده
            if (st.isPlaying) player.pause() else player.resume()
            return
        }
        // پیام جدید. اگر «شنیده‌نشده» است و محلی نیست، شنیده‌شدن را علامت می‌زنیم و به سرور می‌فرستیم.
        if (!v.heard && !message.id.startsWith("local_")) {
            _uiState.update { u ->
                u.copy(chatMessages = u.chatMessages.map {
                    if (it.id == message.id && it.voice != null) it.copy(voice = it.voice.copy(heard = true)) else it
                })
            }
            viewModelScope.launch { repository.markChatVoiceHeard(message.id) }
        }
        val speed = st.voicePlaybackSpeed
        // The duration has a 500 ms floor, so a 0.2 s clip gives 200 ms and is raised to 500.
        val durMs = (v.durationSec * 1000f).toLong().coerceAtLeast(500L)
        _uiState.update {
            it.copy(
                isPlaying = false,
                isBuffering = true,
                isPlayingDraft = false,
                currentTrackId = null,
                currentVoiceMessageId = message.id,
                playbackPositionMs = 0L,
                playbackDurationMs = durMs,
            )
        }
        // Only http and https URLs are streamed; any other value is treated as a local file path.
        if (v.url.startsWith("http://") || v.url.startsWith("https://")) {
            player.playVoiceUrl(v.url, speed)
        } else {
            player.playLocalFile(v.url, speed)
        }
    }

    /**
     * Does nothing when no draft exists. A second tap while the draft is selected toggles pause
     * and resume instead of restarting it.
     */
    fun onTogglePlayVoiceDraft() {
        val d = _uiState.value.voiceDraft ?: return
        val st = _uiState.value
        if (st.isPlayingDraft) {
            if (st.isPlaying) player.pause() else player.resume()
            return
        }
        _uiState.update {
            it.copy(
                isPlaying = false,
                isBuffering = true,
                isPlayingDraft = true,
                currentTrackId = null,
                currentVoiceMessageId = null,
                playbackPositionMs = 0L,
                playbackDurationMs = d.durationMs.coerceAtLeast(500L),
            )
        }
        player.playLocalFile(d.filePath, st.voicePlaybackSpeed)
    }

    /** چرخهٔ ۱ ← ۱٫۵ ← ۲ ← ۱؛ هم روی پیش‌نمایش در حال پخش و هم برای پخش بعدی. */
    fun cycleVoicePlaybackSpeed() {
        val current = _uiState.value.voicePlaybackSpeed
        // The thresholds sit between the steps, so any value in the clamped 0.5..2 range falls
        // into the cycle: 0.75 becomes 1.5, and 1.6 becomes 2.
        val next = when {
            current < 1.25f -> 1.5f
            current < 1.75f -> 2f
            else -> 1f
        }
        _uiState.update { it.copy(voicePlaybackSpeed = next) }
        // The speed is applied live only while a voice message or the draft is selected; music
        // tracks keep their own speed.
        if (_uiState.value.currentVoiceMessageId != null || _uiState.value.isPlayingDraft) {
            player.setPlaybackSpeed(next)
        }
    }

    fun seekTo(positionMs: Long) {
        // A negative position becomes 0.
        val clamped = positionMs.coerceAtLeast(0L)
        // زمان آخرین seek کاربر را ثبت کن.
        lastSeekAtMs = System.currentTimeMillis()
        _uiState.update { st ->
            // فقط وقتی چیزی برای پخش انتخاب شده، جایگاه را به‌روز کن.
            if (st.currentTrackId != null || st.currentVoiceMessageId != null || st.isPlayingDraft) st.copy(playbackPositionMs = clamped) else st
        }
        player.seekTo(clamped)
    }

    /**
     * Background jobs are cancelled before the recorder, draft and player are released, so no job
     * can touch a released player.
     */
    override fun onCleared() {
        pollJob?.cancel()
        recordMeterJob?.cancel()
        updateCheckJob?.cancel()
        updateDownloadJob?.cancel()
        voiceRecorder.cancelAndDelete()
        discardVoiceDraftInternal()
        player.release()
        super.onCleared()
    }
}

private const val MAX_CHAT_MESSAGES = 20

/*
 * Builds a short reply preview from a chat message, labelling the track, brief and voice kinds and
 * capping the text length.
 */

private fun ChatMessage.toReplyPreview(): ChatReplyPreview {
    // Voice messages show the trimmed transcript, or a fixed label when it is missing or blank.
    val preview = when (kind) {
        "track" -> "Трек: ${track?.title ?: "Аудио"}"
        "brief" -> "Бриф: ${brief?.title ?: "Трек"}"
        "voice" -> voice?.transcript?.trim()?.takeIf { it.isNotEmpty() }?.let { transcript ->
            "Голосовое: $transcript"
        } ?: "Голосовое сообщение"
        else -> text.trim()
    }
    // Cuts the preview to at most 140 characters, and shorter text stays whole.
    val cap = preview.take(140)
    return ChatReplyPreview(id = id, role = role, kind = kind, text = cap)
}
