/*
 * Tracks one press on a seek bar. The press position sets scrubFraction at once, and later
 * movement keeps updating it. On release the player seeks to that fraction of effectiveDurationMs.
 * A mostly vertical move past touch slop abandons scrubbing without seeking, and isScrubbing stays
 * true only while the gesture is live.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.awaitScrubGesture(
    effectiveDurationMs: Long,
    onSeekTo: (Long) -> Unit,
    touchSlop: Float,
    isScrubbing: MutableState<Boolean>,
    scrubFraction: MutableState<Float>,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // The floor of 1 keeps the divisions below from dividing by zero before layout.
    val widthPx = size.width.toFloat().coerceAtLeast(1f)
    val downX = down.position.x
    val downY = down.position.y
    isScrubbing.value = true
    scrubFraction.value = (downX / widthPx).coerceIn(0f, 1f)

    var horizontalDrag = false

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }

        if (change == null || !change.pressed) {
            if (change != null && effectiveDurationMs > 0) {
                // Example: a release at x 150 on a 300 px bar of 200000 ms seeks to 100000 ms;
                // there is no seek when the duration is zero or less.
                val fraction = (change.position.x / widthPx).coerceIn(0f, 1f)
                onSeekTo((fraction * effectiveDurationMs).toLong())
                change.consume()
            }
            isScrubbing.value = false
            break
        }

        val dx = abs(change.position.x - downX)
        val dy = abs(change.position.y - downY)

        if (!horizontalDrag) {
            if (dy > touchSlop && dy > dx) {
                isScrubbing.value = false
                break
            }
            if (dx > touchSlop) {
                horizontalDrag = true
            }
        }

        // Before the slop is passed, moves stay unconsumed so other handlers can still claim them.
        if (horizontalDrag) change.consume()
        scrubFraction.value = (change.position.x / widthPx).coerceIn(0f, 1f)
    }
}
