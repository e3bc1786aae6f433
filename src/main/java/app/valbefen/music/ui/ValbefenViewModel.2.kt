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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.player.AudioPlayerController
import app.valbefen.music.player.VoiceRecorderController
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private val store = FavoritesStore(application)
    private val deviceId = store.getOrCreateUserId()

    /**
     * This is a var so the lambda passed to the repository reads whatever token is current when it
     * is invoked, not the value captured at construction.
     */
    private var currentToken: String? = store.loadSession()?.token

    internal val repository = MusicRepository(deviceId) { currentToken }
    private val voiceRecorder = VoiceRecorderController(application)

    /**
     * The initial state comes from a second loadSession call. With no session the balance defaults
     * to 100.0, the liked list is empty and the email field falls back to the last email stored.
     */
    private val _uiState = MutableStateFlow(run {
        val session = store.loadSession()
        ValbefenUiState(
            darkTheme = store.isDarkTheme(),
            isAuthenticated = session != null,
            accountEmail = session?.email,
            accountDisplayName = session?.displayName.orEmpty(),
            tokensBalance = session?.tokensBalance ?: 100.0,
            auth = AuthUiState(
                email = session?.email ?: store.loadLastEmail(),
            ),
            liked = if (session != null) store.loadLikedCache() else emptyList(),
        )
    })
    val uiState: StateFlow<ValbefenUiState> = _uiState.asStateFlow()

    private val player = AudioPlayerController(
        application,
        { playing, audioReady, ended ->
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
                        isAudioReady = false,
                        playbackPositionMs = 0L,
                        playbackDurationMs = 0L,
                    )
                } else {
                    // A non-positive player duration keeps the stored one. For example, a player
                    // reporting 0 while the state holds 180000 leaves 180000.
                    val realDur = player.durationMs.takeIf { dur -> dur > 0L } ?: it.playbackDurationMs
                    it.copy(
                        isPlaying = playing,
                        isAudioReady = audioReady,
                        playbackPositionMs = player.currentPositionMs,
                        playbackDurationMs = realDur,
                    )
                }
            }
        },
        { msg -> showPlaybackNotice(msg) },
    )

    private var searchJob: Job? = null
    private var pollJob: Job? = null
    private var loadAllJob: Job? = null
    private var recordMeterJob: Job? = null

    /**
     * This is the time of the last seek. The position loop ignores the player's position for 260
     * ms after it, so the slider does not jump back while the player catches up.
     */
    private var lastSeekAtMs: Long = 0L

    private var noticeJob: Job? = null

    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null

    private val inFlightLikes = mutableSetOf<String>()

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
                    val realDur = player.durationMs
                    val realPos = player.currentPositionMs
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
        // result leaves appUpdate unchanged.
        updateCheckJob?.cancel()
        updateCheckJob = viewModelScope.launch {
            val info = repository.fetchAppVersion() ?: return@launch
            // 16 — код версии этой сборки.
            if (info.available && info.latestVersionCode > 0 &&
                (16 < info.minVersionCode || (info.forceUpdate && 16 < info.latestVersionCode))
            ) {
                stopAllPlayback()
                _uiState.update { it.copy(appUpdate = info) }
            } else {
                _uiState.update { it.copy(appUpdate = null) }
            }
        }
    }

}
