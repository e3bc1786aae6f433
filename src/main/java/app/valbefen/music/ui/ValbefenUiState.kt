/*
 * Holds one immutable snapshot of everything the app's screens show: sign-in and profile, the feed
 * and the user's tracks, a running generation job, playback, the producer chat with voice
 * recording, and a required app update with its download progress. Because it is a data class with
 * defaults for every field, a changed state is made by copying it and replacing only some fields,
 * and an empty constructor gives the starting state.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.AppReleaseInfo
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.GenerationJob
import app.valbefen.music.data.Track
import app.valbefen.music.data.VoiceDraft
import app.valbefen.music.data.VoiceMode

/**
 * In the starting state the feed alone is marked as loading, while the other loading and busy
 * flags are false. Token amounts are doubles, so the default cost of 9.5 can be kept exactly next
 * to a balance of 100.0. Nullable fields such as activeJob, voiceDraft, requiredUpdate and the
 * error texts use null to mean there is none.
 */
data class ValbefenUiState(
    val isDarkTheme: Boolean = true,
    val isAuthenticated: Boolean = false,
    val userEmail: String? = null,
    val userDisplayName: String = "",
    val tokensBalance: Double = 100.0,
    val trackCostTokens: Double = 9.5,
    val auth: AuthUiState = AuthUiState(),
    val selectedTab: HomeTab = HomeTab.FEED,
    val query: String = "",
    val feedTracks: List<Track> = emptyList(),
    val isFeedLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val feedError: String? = null,
    val myTracks: List<Track> = emptyList(),
    val isMyTracksLoading: Boolean = false,
    val likedTracks: List<Track> = emptyList(),
    val activeJob: GenerationJob? = null,
    // Seconds the current generation has been running.
    val jobElapsedSec: Int = 0,
    val busyTrackIds: Set<String> = emptySet(),
    val isSavingProfile: Boolean = false,
    val profileError: String? = null,
    val currentTrackId: String? = null,
    val currentVoiceMessageId: String? = null,
    val isPlayingDraft: Boolean = false,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val playbackPositionMs: Long = 0L,
    val playbackDurationMs: Long = 0L,
    val voicePlaybackSpeed: Float = 1f,
    val playbackNotice: String? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val isChatLoading: Boolean = false,
    val chatVoiceMode: VoiceMode = VoiceMode.ALWAYS,
    val isFishConfigured: Boolean = true,
    val chatInputText: String = "",
    val chatReplyTo: ChatMessage? = null,
    val chatActivity: ChatProducerActivity = ChatProducerActivity.ONLINE,
    val isChatSending: Boolean = false,
    val isConfirmingBriefId: String? = null,
    val chatError: String? = null,
    val isRecordingVoice: Boolean = false,
    val isVoiceRecordingLocked: Boolean = false,
    val isVoiceRecordingPaused: Boolean = false,
    val voiceRecordingElapsedMs: Long = 0L,
    val voiceRecordingAmplitude: Float = 0f,
    val voiceLiveBars: List<Float> = emptyList(),
    val voiceDraft: VoiceDraft? = null,
    val requiredUpdate: AppReleaseInfo? = null,
    val isDownloadingUpdate: Boolean = false,
    val updateDownloadProgress: Float = 0f,
    val updateDownloadedBytes: Long = 0L,
    val updateTotalBytes: Long = 0L,
    val updateError: String? = null,
    val downloadedUpdateFilePath: String? = null,
)
