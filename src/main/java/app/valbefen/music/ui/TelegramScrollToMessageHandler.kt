/*
 * Turns a target message id into a list position and launches the scroll-and-highlight in the
 * given scope. This lets non-suspending callers, such as a tap on a quoted message, trigger it.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.valbefen.music.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrolls to the message with the given id if it is among the visible messages.
 */
internal class TelegramScrollToMessageHandler(
    private val visibleMessages: List<ChatMessage>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val highlightedMsgId: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(targetId: String) {
        // The position within visibleMessages is passed straight to animateScrollToItem as the
        // list item index.
        val idx = visibleMessages.indexOfFirst { it.id == targetId }
        // An id that is not found (index -1) does nothing; duplicate ids resolve to the first
        // match.
        if (idx >= 0) {
            scope.launch {
                scrollToMessageAndHighlight(listState, idx, targetId, highlightedMsgId)
            }
        }
    }
}
