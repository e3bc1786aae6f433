/*
 * Animates the list to an item index, then marks the target id as highlighted for about 1.1
 * seconds.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Scrolls to a message and briefly highlights it.
 */
internal suspend fun scrollToMessageAndHighlight(
    listState: LazyListState,
    idx: Int,
    targetId: String,
    highlightedMsgId: MutableState<String?>,
) {
    listState.animateScrollToItem(idx)
    highlightedMsgId.value = targetId
    delay(1100)
    // Clears only if no other message has taken the highlight meanwhile, so a newer highlight is
    // not cut short.
    if (highlightedMsgId.value == targetId) highlightedMsgId.value = null
}
