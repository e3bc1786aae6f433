/*
 * Runs the send path of the producer chat. A trimmed input appears at once as an optimistic
 * "sending" message and is sent through the repository in a coroutine. If the send fails, that
 * message is rolled back and the text restored; if it succeeds, the message is replaced by the
 * server's turn. Every change goes through one MutableStateFlow via update, so each write builds
 * on the latest state. A successful turn is folded into the capped message list, brief states,
 * voice mode, token counts and active job, and a newly generating job starts polling.
 */
package app.valbefen.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.data.ChatTurnResponse
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.data.VoiceMode
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ValbefenViewModel(application: Application) : androidx.lifecycle.AndroidViewModel(application) {
    /**
     * The same store is handed to the repository and is also written directly when a turn returns
     * a token balance.
     */
    private val store = FavoritesStore(application.applicationContext)
    internal val repository = MusicRepository(application.applicationContext, store)
    private val _uiState = MutableStateFlow(usersRestoredState())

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
            sendStatus = "sending",
            replyPreview = replyTo?.toReplyPreview()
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
                chatMessages = (it.chatMessages + optimistic).takeLast(20),
                chatInputText = "",
                chatReplyTo = null,
                isChatSending = true,
                chatErrorMessage = null,
                chatProducerActivity = optimisticStatus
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
                            chatProducerActivity = if (it.activeJob?.status == "generating")
                                ChatProducerActivity.GENERATING_TRACK
                            else ChatProducerActivity.ONLINE,
                            chatMessages = it.chatMessages.filterNot { m -> m.id == optimistic.id },
                            chatInputText = it.chatInputText.ifBlank { text },
                            chatErrorMessage = response.error.ifBlank { "Не удалось отправить сообщение" }
                        )
                    }
                    // The notice falls back to a different default text than chatErrorMessage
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
                        chatProducerActivity = if (it.activeJob?.status == "generating")
                            ChatProducerActivity.GENERATING_TRACK
                        else ChatProducerActivity.ONLINE,
                        chatMessages = it.chatMessages.filterNot { m -> m.id == optimistic.id },
                        chatInputText = it.chatInputText.ifBlank { text },
                        chatErrorMessage = msg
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
        val activeId = res.activeJob?.takeIf { it.status == "generating" }
        val usedStatusPipeline = res.assistantMessages.any { it.kind == "brief" }
        _uiState.update { current ->
            val finalMessages = if (res.messages != null) {
                res.messages.filterNot { it.kind == "generation_status" }.takeLast(20)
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
                                if (usedStatusPipeline && msg.kind == "brief" && msg.brief?.state == "pending") {
                                    updated = updated.copy(brief = updated.brief!!.copy(state = "superseded"))
                                } else if (activeId != null && msg.kind == "brief" && msg.brief?.state == "pending") {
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
                nextMessages.takeLast(20)
            }
            current.copy(
                isChatSending = false,
                chatMessages = finalMessages,
                chatVoiceMode = res.voiceMode,
                isFishConfigured = res.fishConfigured,
                tokensBalance = res.tokensBalance?.toDouble() ?: current.tokensBalance,
                trackCostTokens = res.trackCostTokens?.toDouble() ?: current.trackCostTokens,
                chatReplyTo = if (res.chatCleared) null else current.chatReplyTo,
                chatProducerActivity = if (activeId != null)
                    ChatProducerActivity.GENERATING_TRACK
                else ChatProducerActivity.ONLINE,
                activeJob = activeId ?: current.activeJob,
                jobElapsedSec = if (activeId != null && current.activeJob?.id != activeId.id) {
                    0
                } else current.jobElapsedSec,
                chatErrorMessage = null
            )
        }
        // Runs after the state commit, so the recording is cancelled and polling starts only once
        // the UI already shows GENERATING_TRACK.
        if (activeId != null) {
            cancelVoiceRecording()
            _uiState.update {
                it.copy(chatReplyTo = null)
            }
            startPollingJob(activeId.id)
        }
    }

}
