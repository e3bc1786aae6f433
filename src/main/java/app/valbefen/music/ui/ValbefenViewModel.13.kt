/*
 * Holds the whole screen state in one StateFlow and drives playback of tracks, chat voice messages
 * and the recorded voice draft. The state is seeded from SharedPreferences, the repository and
 * FavoritesStore at construction. After that it changes only through _uiState.update, called by
 * the public play, seek and speed methods and by callbacks from the player controller and the
 * repository's logout hook. At most one playback target is active: currentTrackId,
 * currentVoiceMessageId and isPlayingDraft are set together, and every stop path clears all three
 * along with position and duration. onCleared cancels the background jobs, then releases the
 * recorder and the player.
 */
package app.valbefen.music.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.data.Track
import app.valbefen.music.player.AudioPlayerController
import app.valbefen.music.player.VoiceRecorderController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MusicRepository()

    /**
     * One private preferences file serves both the initial state reads below and FavoritesStore,
     * so both see the same keys.
     */
    private val prefs: SharedPreferences = application.applicationContext.getSharedPreferences("valbefen_prefs", Context.MODE_PRIVATE)
    private val store = app.valbefen.music.data.FavoritesStore(prefs)

    /**
     * Built synchronously at construction so collectors always have a value. The stored voice
     * speed is clamped to 0.5..2, so a stored 3.0 reaches the UI as 2.0. A non-null site token
     * marks login as completed.
     */
    private val _uiState = MutableStateFlow(
        ValbefenUiState(
            region = prefs.getString("supplement_region", REGION_NONE) ?: REGION_NONE,
            voicePlaybackSpeed = prefs.getFloat(PREF_VOICE_PLAYBACK_SPEED, 1f).coerceIn(0.5f, 2f),
            siteAuthToken = repository.getSiteToken(),
            isGuestBrowseMode = prefs.getBoolean(PREF_GUEST_BROWSE_MODE, false),
            socialUsername = prefs.getString(PREF_SOCIAL_USERNAME, null),
            socialPassword = prefs.getString(PREF_SOCIAL_PASSWORD, null),
            likedTracks = store.getLikedCache(),
            accountLocked = prefs.getBoolean(PREF_ACCOUNT_LOCKED, false),
            accountLockMessage = prefs.getString(PREF_ACCOUNT_LOCK_MESSAGE, null),
            lockErrorCode = prefs.getString(PREF_LOCK_ERROR_CODE, null),
            codeOfConductSeen = prefs.getBoolean(PREF_CODE_OF_CONDUCT_SEEN, false),
            searchUsernameHit = null,
            debugMusicCommandReport = null,
            debugSineSmokeReport = null,
        ).let { st ->
            if (st.siteAuthToken != null) st.copy(hasCompletedLogin = true) else st
        }
    )
    /**
     * Read-only view for the UI; all writes go through _uiState.
     */
    val uiState: StateFlow<ValbefenUiState> = _uiState.asStateFlow()

    /**
     * The player reports back only through these callbacks, which keep isPlaying and the selection
     * in step with the actual audio.
     */
    private val player = AudioPlayerController(
        context = application,
        onStateChanged = { playing ->
            _uiState.update { it.copy(isPlaying = playing) }
        },
        onPlaybackEnded = {
            resetPlaybackState()
        },
        onError = { message ->
            _uiState.update {
                // On error the current selection, position and duration are cleared along with the
                // flags, so the UI shows no stale progress for the failed item.
                it.copy(
                    hadError = true,
                    errorMessage = message,
                    isLoadingTrack = false,
                    isPlaying = false,
                    currentTrackId = null,
                    currentTrackOwnerId = null,
                    currentVoiceMessageId = null,
                    isPlayingDraft = false,
                    positionMs = 0L,
                    durationMs = 0L,
                )
            }
        }
    )

    private val voiceRecorder = VoiceRecorderController(application)

    private var pollJob: Job? = null
    private var recordMeterJob: Job? = null
    /**
     * Wall-clock time of the most recent user seek, written by seekTo.
     */
    private var lastSeekAtMs: Long = 0L

    init {
        // The socket is opened only when a user id is already known.
        if (repository.getMyUserId().isNotBlank()) {
            repository.ensureSocket(getApplication())
        }
        // On logout the recorder, draft and player are stopped first, then every account-bound
        // field is reset. Values that came only from preferences, such as region and voice speed,
        // keep their current values.
        repository.onSiteLogout = {
            voiceRecorder.cancelAndDelete()
            discardVoiceDraftInternal()
            player.stop()
            _uiState.update {
                it.copy(
                    hasCompletedLogin = false,
                    siteAuthToken = null,
                    isGuestBrowseMode = false,
                    socialUsername = null,
                    socialPassword = null,
                    loginInProgress = false,
                    authError = null,
                    searchUsernameHit = null,
                    isPlaying = false,
                    isLoadingTrack = false,
                    currentTrackId = null,
                    currentVoiceMessageId = null,
                    isPlayingDraft = false,
                    positionMs = 0L,
                    durationMs = 0L,
                    expandedTrackId = null,
                    tracks = emptyList(),
                    likedTracks = emptyList(),
                    feedTracks = emptyList(),
                    chatMessages = emptyList(),
                    privateMessages = emptyList(),
                    privateMessageTo = null,
                    followingUsers = emptyList(),
                    myTracks = emptyList(),
                    currentUserRole = null,
                    accountLocked = false,
                    accountLockMessage = null,
                    lockErrorCode = null,
                    floatingReplyMesssageId = null,
                    reportedTrackId = null,
                    hillVoted = false,
                    hillResultVisible = false,
                    currentUserHillPick = null,
                    voteTally = null,
                    globalUnreadCount = 0,
                    freeUsesRemaining = 0,
                    isEffectiveUnlimited = false,
                    pendingActionGuardMessage = null,
                    debugVoiceTranscriptPreview = null,
                    debugVoiceTranscriptMeta = null,
                    debugMusicCommandReport = null,
                    debugSineSmokeReport = null,
                    privateThreadMessages = emptyList(),
                    unreadPremium = 0,
                    serverHillSessions = emptyList(),
                )
            }
        }
        // Runs after the logout hook is installed and overlays counters, role, dialect and hill
        // selection that the initial state did not read.
        _uiState.update {
            it.copy(
                freeUsesRemaining = repository.readFreeUsesRemaining(),
                isEffectiveUnlimited = repository.readIsEffectiveUnlimited(),
                currentUserRole = store.readCurrentUserRole(),
                creatorDialect = store.readStoredCreatorDialect(),
                selectedHillSessionId = store.readSelectedHillId(),
                activeHillSessionId = store.activeHillSessionId(),
            )
        }
        syncMyterrorShareStateFromUi()
    }

    companion object {
        private const val PREF_CODE_OF_CONDUCT_SEEN = "code_of_conduct_seen"
        private const val PREF_VOICE_PLAYBACK_SPEED = "voice_playback_speed"
        private const val PREF_SERVER_NOTIFICATIONS_REMINDER_TURNED_ON = "server_notifications_reminder_turned_on"
        private const val PREF_GUEST_BROWSE_MODE = "guest_browse_mode"
        private const val PREF_SOCIAL_USERNAME = "social_username"
        private const val PREF_SOCIAL_PASSWORD = "social_password"
        private const val PREF_ACCOUNT_LOCKED = "account_locked"
        private const val PREF_ACCOUNT_LOCK_MESSAGE = "account_lock_message"
        private const val PREF_LOCK_ERROR_CODE = "lock_error_code"

    }

    /**
     * Each load takes a new id from nextLoadRequestId and later checks it with
     * isLatestLoadRequest, so only the newest request's result passes. If requests 1 and 2 are in
     * flight and 1 finishes last, get() returns 2 and the result of 1 is dropped.
     */
    private val _latestLoadRequestId = java.util.concurrent.atomic.AtomicLong(0L)
    private var updateCheckJob: Job? = null
    private var updateDownloadJob: Job? = null

    private fun nextLoadRequestId(): Long = _latestLoadRequestId.incrementAndGet()
    private fun isLatestLoadRequest(token: Long): Boolean = token == _latestLoadRequestId.get()

    /**
     * Same latest-request-wins scheme as the load ids, kept as a separate counter so guidance and
     * load requests do not cancel each other.
     */
    private val _guidanceRequestId = java.util.concurrent.atomic.AtomicLong(0L)
    private fun nextGuidanceRequestId(): Long = _guidanceRequestId.incrementAndGet()
    private fun isLatestGuidanceRequest(token: Long): Boolean = token == _guidanceRequestId.get()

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

    private val recognizeMutex = Mutex()
    private var recognizeJob: kotlinx.coroutines.Job? = null

    /**
     * Sorts by most likes first, with newer createdAt breaking ties. For (5 likes, t=10), (5,
     * t=20) and (7, t=1) the order is 7, then t=20, then t=10.
     */
    private fun sortFeed(list: List<Track>): List<Track> =
        list.sortedWith(compareByDescending<Track> { it.likesCount }.thenByDescending { it.createdAt })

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
                isLoadingTrack = false,
                currentTrackId = null,
                currentVoiceMessageId = null,
                isPlayingDraft = false,
                positionMs = 0L,
                durationMs = 0L,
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
                isLoadingTrack = true,
                isPlayingDraft = false,
                currentVoiceMessageId = null,
                currentTrackId = track.id,
                positionMs = 0L,
                durationMs = if (track.durationSec > 0) track.durationSec * 1000L else 0L,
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
                isLoadingTrack = true,
                isPlayingDraft = false,
                currentTrackId = null,
                currentVoiceMessageId = message.id,
                positionMs = 0L,
                durationMs = durMs,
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
                isLoadingTrack = true,
                isPlayingDraft = true,
                currentTrackId = null,
                currentVoiceMessageId = null,
                positionMs = 0L,
                durationMs = d.durationMs.coerceAtLeast(500L),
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
            if (st.currentTrackId != null || st.currentVoiceMessageId != null || st.isPlayingDraft) st.copy(positionMs = clamped) else st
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
