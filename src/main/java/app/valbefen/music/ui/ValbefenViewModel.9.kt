/*
 * Holds the screen state for the producer chat, track generation and voice recording in one
 * MutableStateFlow. Each public action first reads the current value to reject conflicting
 * requests, then updates the state. Repository calls run in viewModelScope. On failure, each
 * action restores or clears the state it changed and reports the error through showPlaybackNotice.
 * Confirming a brief hands control to startPollingJob only after the returned job is stored as
 * activeJob.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.data.TrackBrief
import app.valbefen.music.player.VoiceRecorderController
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ValbefenViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = MusicRepository(application)
    private val store = FavoritesStore(application)
    private val voiceRecorder = VoiceRecorderController(application)

    /**
     * Single source of truth for the UI; guards read .value directly, while changes go through
     * update so each copy is built from the latest state.
     */
    private val _uiState = MutableStateFlow(ValbefenUiState())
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
                                msg.copy(brief = msg.brief.copy(status = "started"))
                            } else {
                                msg
                            }
                        }
                        .takeLast(20)
                    it.copy(
                        isConfirmingBriefId = null,
                        tokensBalance = response.tokensBalance ?: it.tokensBalance,
                        trackCostTokens = response.trackCostTokens ?: it.trackCostTokens,
                        activeJob = response.job,
                        generationProgress = 0,
                        activity = ChatProducerActivity.GENERATING_TRACK,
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
                isRecordingLocked = false,
                isRecordingPaused = false,
                recordElapsedMs = 0L,
                recordDragOffset = 0f,
                // Flat baseline for the meter until real levels arrive
                recordMeterLevels = List(36) { 0.08f },
                voiceDraft = null,
            )
        }
        // The meter loop starts only after isRecordingVoice is set, following the baseline levels
        // set above.
        startRecordMeterLoop()
        return true
    }

}
