/*
 * Drives the chat's voice-message recording flow, from live capture through an optional paused
 * draft to sending it as an optimistic chat message. While recording, a coroutine polls the
 * recorder and pushes elapsed time, level and waveform bars into the shared UI state flow. Every
 * path out of recording, whether pause, cancel or send, stops that loop and resets the recording
 * flags in the same state. Sending first shows a local placeholder message, then uploads the file
 * and either hands the server response on or removes the placeholder and reports the error.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.ChatVoiceAttachment
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.data.VoiceDraft
import app.valbefen.music.data.VoiceMode
import app.valbefen.music.player.VoiceRecorderController
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.ranges.coerceAtLeast

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These are lateinit, so they must be assigned before any method below runs, or reading them
     * throws.
     */
    private lateinit var repository: MusicRepository
    private lateinit var voiceRecorder: VoiceRecorderController
    private lateinit var _uiState: MutableStateFlow<ValbefenUiState>
    /**
     * Holds the running meter coroutine so pause, cancel and send can stop it before changing
     * recording state.
     */
    private var recordMeterJob: Job? = null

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
                        voiceRecordElapsedMs = elapsed,
                        voiceRecordLevel = level,
                        voiceLiveWaveformBars = bars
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
                voiceRecordLevel = 0f,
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
                voiceRecordElapsedMs = 0L,
                voiceRecordLevel = 0f,
                voiceDraft = null,
                voiceLiveWaveformBars = emptyList()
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
                voiceRecordElapsedMs = 0L,
                voiceRecordLevel = 0f,
                voiceDraft = null,
                voiceLiveWaveformBars = emptyList()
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
            type = "voice",
            text = "",
            createdAtMs = System.currentTimeMillis(),
            sendState = "sending",
            replyTo = replyTo?.let { toReplyPreview(it) },
            voice = ChatVoiceAttachment(
                draft.filePath,
                durationSec,
                draft.waveformB64,
                "",
                true
            )
        )
        // The producer shows as recording voice only when the Fish voice is configured and the
        // chat mode is not text; otherwise it shows typing.
        val wantFishVoice = _uiState.value.isFishConfigured && _uiState.value.chatVoiceMode != VoiceMode.TEXT
        _uiState.update {
            it.copy(
                chatMessages = (it.chatMessages + optimistic).takeLast(20),
                chatReplyTo = null,
                chatProducerActivity = if (wantFishVoice) {
                    ChatProducerActivity.RECORDING_VOICE
                } else {
                    ChatProducerActivity.TYPING
                },
                chatProducerVisible = true,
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
                            chatProducerActivity = if (it.activeJob?.status == "generating") {
                                ChatProducerActivity.GENERATING_TRACK
                            } else {
                                ChatProducerActivity.ONLINE
                            },
                            chatProducerVisible = false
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
                        chatProducerActivity = if (it.activeJob?.status == "generating") {
                            ChatProducerActivity.GENERATING_TRACK
                        } else {
                            ChatProducerActivity.ONLINE
                        },
                        chatProducerVisible = false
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

}
