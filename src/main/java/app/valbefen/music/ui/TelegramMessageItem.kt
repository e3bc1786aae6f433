/*
 * Draws one list entry: a date pill when the day changes from the previous message, a spacer sized
 * by grouping, and then the message row. Grouping compares the item with its neighbours in
 * visibleMessages. The row's callbacks are small callable objects held in remember, so they keep
 * the same identity across recompositions unless their inputs change.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import app.valbefen.music.data.ChatMessage
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

/**
 * Renders a single message item (date pill + message row) inside the lazy list.
 * Messages of the same role on the same day less than three minutes apart are grouped.
 */
@Composable
internal fun LazyItemScope.TelegramMessageItem(
    index: Int,
    items: List<ChatMessage>,
    visibleMessages: List<ChatMessage>,
    state: ValbefenUiState,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    listState: LazyListState,
    onTogglePlayVoiceMessage: (ChatMessage) -> Unit,
    onSeekTo: (Long) -> Unit,
    onCycleVoiceSpeed: () -> Unit,
    onConfirmBrief: (String) -> Unit,
    onEditBrief: (String) -> Unit,
    onTogglePlayTrack: (String) -> Unit,
    highlightedMsgId: MutableState<String?>,
    contextMenuMsg: MutableState<ChatMessage?>,
) {
    val msg = items[index]
    // prevMsg holds the message before this one; at index 0 it is null.
    val prevMsg = visibleMessages.getOrNull(index - 1)
    val nextMsg = visibleMessages.getOrNull(index + 1)
    // isNewDay is true for the first item or on a day change.
    val isNewDay = prevMsg == null || !isSameDay(prevMsg.createdAt, msg.createdAt)
    // Grouping needs the same day, the same role and a gap under 180000 ms; for example, messages
    // 2 minutes apart group, but exactly 3 minutes apart do not.
    val grouped = prevMsg != null && !isNewDay && prevMsg.role == msg.role && abs(msg.createdAt - prevMsg.createdAt) < 3 * 60 * 1000
    // The same test against the next message decides whether this row ends its group, which sets
    // isLastOfGroup.
    val nextGrouped = nextMsg != null && isSameDay(msg.createdAt, nextMsg.createdAt) && nextMsg.role == msg.role && abs(nextMsg.createdAt - msg.createdAt) < 3 * 60 * 1000
    // The pill is skipped when createdAt is 0 or less, even at a day change.
    if (isNewDay && msg.createdAt > 0) TelegramDatePill(msg.createdAt)
    // Grouped rows sit 2 dp below the previous row, others 7 dp.
    Spacer(Modifier.height(if (grouped) 2.dp else 7.dp))
    TelegramMessageRow(
        msg = msg,
        isFirstOfGroup = !grouped,
        isLastOfGroup = !nextGrouped,
        highlighted = highlightedMsgId.value == msg.id,
        state = state,
        onLongPress = remember(haptic, msg) { TelegramMessageLongPressAction(haptic, msg, contextMenuMsg) },
        onScrollToMessage = remember(visibleMessages, scope, listState) {
            // Keyed on the list, scope and list state, so the handler always indexes the current
            // visibleMessages.
            TelegramScrollToMessageHandler(visibleMessages, scope, listState, highlightedMsgId)
        },
        onTogglePlayVoice = remember(onTogglePlayVoiceMessage, msg) {
            // Recreated when the callback or message changes, keeping the bound message current.
            TelegramToggleVoicePlaybackAction(onTogglePlayVoiceMessage, msg)
        },
        onSeekTo = onSeekTo,
        onCycleVoiceSpeed = onCycleVoiceSpeed,
        onConfirmBrief = onConfirmBrief,
        onEditBrief = onEditBrief,
        onTogglePlayTrack = onTogglePlayTrack,
    )
}
