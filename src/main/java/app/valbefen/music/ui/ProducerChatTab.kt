/*
 * The CREATE tab: the chat with the producer. A header shows what the producer is doing, the
 * voice-mode chip and the token balance; below it the message list draws each message through
 * TelegramMessageItem and opens a reply/delete menu on a long press; the input panel at the bottom
 * sends text and records voice messages. The record overlay sits over the whole tab while the mic
 * is held. Every action goes to the ViewModel; the tab keeps only the highlight, the menu target
 * and the hold-gesture progress.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.data.ChatMessage
import app.valbefen.music.theme.LocalValbefenColors

/**
 * The producer chat tab; [hasMicPermission] and [onRequestMicPermission] come from the activity,
 * which asks for RECORD_AUDIO.
 */
@Composable
internal fun ProducerChatTab(
    state: ValbefenUiState,
    viewModel: ValbefenViewModel,
    hasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
) {
    // The hold-gesture progress is owned here because two siblings need it: the input panel
    // reports it, and the overlay draws it.
    val colors = LocalValbefenColors.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Both holders are handed to every TelegramMessageItem as MutableState. MessageContextMenu
    // reads contextMenuMsg and resets it to null on dismiss and on either action.
    val highlightedMsgId = remember { mutableStateOf<String?>(null) }
    val contextMenuMsg = remember { mutableStateOf<ChatMessage?>(null) }
    // Hold-gesture progress (0..1) toward cancel and lock, drawn by the input panel and overlay.
    var cancelProgress by remember { mutableFloatStateOf(0f) }
    // lockProgress feeds only the overlay, and cancelProgress feeds both the overlay and the
    // panel. The panel's onHoldDragUpdate is the only place that writes either of them.
    var lockProgress by remember { mutableFloatStateOf(0f) }
    // This is state.chatMessages unfiltered. It is passed to each item as both items and
    // visibleMessages.
    val visibleMessages = state.chatMessages

    // Follows the newest message down to its end; the list clamps the oversized offset.
    LaunchedEffect(visibleMessages.size) {
        // Keyed on the size, so it also runs after a deletion, and it does not run when an
        // existing message changes in place. With an empty list there is no index to scroll to, so
        // it does nothing.
        if (visibleMessages.isNotEmpty()) listState.scrollToItem(visibleMessages.size - 1, Int.MAX_VALUE / 2)
    }

    // The outer Box exists so the record overlay can be aligned to its bottom end over the header,
    // list and input panel.
    Box(Modifier.fillMaxSize().background(colors.canvasBg)) {
        Column(Modifier.fillMaxSize()) {
            ProducerChatHeader(state = state, onCycleVoiceMode = viewModel::cycleChatVoiceMode)
            // weight(1f) gives the list all the height left between the header and the input
            // panel. The context menu shares this Box, so it anchors to the list area.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 8.dp),
                ) {
                    // Keys come from message ids, which therefore must be unique within the list.
                    // The brief and track callbacks receive only ids and take the newest message
                    // carrying that id. If none is found, for example because the message was
                    // deleted before the tap, nothing is called.
                    items(
                        count = visibleMessages.size,
                        key = TelegramMessageItemKey({ _, m -> m.id }, visibleMessages),
                        contentType = TelegramMessageItemContentType(visibleMessages),
                    ) { index ->
                        TelegramMessageItem(
                            index = index,
                            items = visibleMessages,
                            visibleMessages = visibleMessages,
                            state = state,
                            haptic = haptic,
                            scope = scope,
                            listState = listState,
                            onTogglePlayVoiceMessage = viewModel::onTogglePlayVoiceMessage,
                            onSeekTo = viewModel::seekTo,
                            onCycleVoiceSpeed = viewModel::cycleVoicePlaybackSpeed,
                            // The row passes ids; the ViewModel takes the brief or track itself.
                            onConfirmBrief = { id ->
                                state.chatMessages.lastOrNull { it.brief?.id == id }?.brief?.let(viewModel::confirmTrackBrief)
                            },
                            onEditBrief = { id ->
                                state.chatMessages.lastOrNull { it.brief?.id == id }?.brief?.let(viewModel::requestBriefEdit)
                            },
                            onTogglePlayTrack = { id ->
                                state.chatMessages.lastOrNull { it.track?.id == id }?.track?.let(viewModel::onTogglePlayStop)
                            },
                            highlightedMsgId = highlightedMsgId,
                            contextMenuMsg = contextMenuMsg,
                        )
                    }
                }
                // Reply and delete receive the whole ChatMessage taken from contextMenuMsg, not an
                // id.
                MessageContextMenu(
                    contextMenuMsg = contextMenuMsg,
                    onReply = viewModel::setChatReplyTo,
                    onDelete = viewModel::deleteChatMessage,
                )
            }
            // The panel reports both progress values in one callback and receives cancelProgress
            // back for its own drawing.
            TelegramChatInputPanel(
                state = state,
                viewModel = viewModel,
                hasMicPermission = hasMicPermission,
                onRequestMicPermission = onRequestMicPermission,
                cancelProgress = cancelProgress,
                onHoldDragUpdate = { cancel, lock ->
                    cancelProgress = cancel
                    lockProgress = lock
                },
            )
        }
        // The overlay appears only during an unlocked hold. Once the recording locks it is
        // removed, although the progress values are not reset here.
        if (state.isRecordingVoice && !state.isVoiceRecordingLocked) {
            TelegramRecordCircleOverlay(
                amplitude = state.voiceRecordingAmplitude,
                slideProgress = lockProgress,
                cancelProgress = cancelProgress,
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }
    }
}

/** Producer status, voice-mode chip, balance, the loading bar and the chat error. */
@Composable
private fun ProducerChatHeader(state: ValbefenUiState, onCycleVoiceMode: () -> Unit) {
    val colors = LocalValbefenColors.current
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Продюсер", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Each activity shows its own label, and the typing and recording states add
                    // an animated glyph before it.
                    when (state.chatActivity) {
                        ChatProducerActivity.ONLINE -> Text("в сети", color = colors.textSecondary, fontSize = 12.sp)
                        ChatProducerActivity.TYPING -> {
                            TelegramTypingDots(color = colors.primaryText)
                            Text("печатает", color = colors.primaryText, fontSize = 12.sp)
                        }
                        ChatProducerActivity.RECORDING_VOICE -> {
                            TelegramRecordingWaveMini(color = colors.primaryText)
                            Text("записывает голосовое", color = colors.primaryText, fontSize = 12.sp)
                        }
                        ChatProducerActivity.GENERATING_TRACK -> {
                            // A blank stage becomes null, which listOfNotNull drops. For example,
                            // 65 elapsed seconds with a blank stage gives two parts joined by " ·
                            // " instead of three.
                            val stage = state.activeJob?.stage?.takeIf { it.isNotBlank() }
                            Text(
                                text = listOfNotNull(
                                    "создаёт трек",
                                    stage,
                                    formatVoiceShortDuration(state.jobElapsedSec * 1000L),
                                ).joinToString(" · "),
                                color = colors.primaryText,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
            // The clip comes before the background and clickable, so both the fill and the press
            // ripple follow the rounded shape. Padding placed after clickable counts as part of
            // the tap area.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(colors.primarySoft)
                    .clickable { onCycleVoiceMode() }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                Text(state.chatVoiceMode.shortLabel, color = colors.primaryText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(10.dp))
            Text("${formatTokensRu(state.tokensBalance)} ток.", color = colors.textSecondary, fontSize = 13.sp)
        }
        // The loading bar and the error sit below the row, so the header grows while they show. A
        // null chatError adds nothing.
        if (state.isChatLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.chatError?.let {
            Text(
                text = it,
                color = colors.error,
                fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().background(colors.errorSoft).padding(horizontal = 14.dp, vertical = 6.dp),
            )
        }
    }
}

/** The long-press menu of the message held in [contextMenuMsg]. */
@Composable
private fun MessageContextMenu(
    contextMenuMsg: MutableState<ChatMessage?>,
    onReply: (ChatMessage) -> Unit,
    onDelete: (ChatMessage) -> Unit,
) {
    // The message is read once, before the items, so each click lambda still has it after
    // contextMenuMsg is set to null.
    val msg = contextMenuMsg.value
    DropdownMenu(expanded = msg != null, onDismissRequest = { contextMenuMsg.value = null }) {
        // Clearing the holder first closes the menu, and only then does the action run with the
        // message read earlier.
        DropdownMenuItem(text = { Text("Ответить") }, onClick = {
            contextMenuMsg.value = null
            msg?.let(onReply)
        })
        DropdownMenuItem(text = { Text("Удалить") }, onClick = {
            contextMenuMsg.value = null
            msg?.let(onDelete)
        })
    }
}
