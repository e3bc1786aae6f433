/*
 * Drives a swipe-left-to-delete card in an endless loop, one gesture per pass. A press is taken
 * only while enabled. Movement is then judged against touch slop: vertical or already consumed
 * motion abandons the gesture, and a qualifying horizontal move starts a drag that writes offsetX
 * and consumes events. After a horizontal release the delete callback may run, and
 * animateSwipeBack springs offsetX to zero in a job kept in snapJob, which a new drag cancels so
 * only one writer touches offsetX.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.swipeToDeleteGesture(
    triggerFraction: Float,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    currentEnabled: State<Boolean>,
    offsetX: MutableFloatState,
    snapJob: MutableState<Job?>,
    widthPx: MutableFloatState,
    currentOnDelete: State<() -> Unit>,
) {
    while (true) {
        var grabbedDown: PointerInputChange
        while (true) {
            // Presses made while disabled are skipped, and requireUnconsumed = false accepts
            // presses a child already consumed.
            val candidate = awaitFirstDown(requireUnconsumed = false)
            if (currentEnabled.value) {
                grabbedDown = candidate
                break
            }
        }
        val down = grabbedDown
        val slop = viewConfiguration.touchSlop
        var total = Offset.Zero
        var horizontal = false
        // hapticFired limits the buzz to one per crossing of the trigger line and rearms once the
        // card slides back under it.
        var hapticFired = false

        while (true) {
            // While swiping horizontally, take events before children see them.
            val pass = if (horizontal) {
                PointerEventPass.Initial
            } else {
                PointerEventPass.Main
            }
            val event = awaitPointerEvent(pass)
            val change = event.changes.firstOrNull { it.id == down.id }
            // A lifted or vanished pointer ends the gesture; only a horizontal drag has anything
            // to settle.
            if (change == null || !change.pressed) {
                if (change != null && horizontal) change.consume()
                if (horizontal) {
                    val triggerPx = widthPx.floatValue * triggerFraction
                    // Example: width 400 and triggerFraction 0.4 give 160, so a release at -170
                    // deletes and one at -150 does not; zero width never deletes.
                    if (widthPx.floatValue > 0f && -offsetX.floatValue >= triggerPx) {
                        currentOnDelete.value()
                    }
                    val from = offsetX.floatValue
                    snapJob.value?.cancel()
                    snapJob.value = scope.launch { animateSwipeBack(from, offsetX) }
                }
                break
            }

            if (!horizontal) {
                if (change.isConsumed) {
                    break
                }

                total += change.positionChange()
                // Ties go to vertical, so a drag of (5, 5) with slop 4 is left to scrolling.
                val pastVerticalSlop = abs(total.y) > slop && abs(total.y) >= abs(total.x)
                if (pastVerticalSlop) {
                    break
                }

                val pastHorizontalSlop =
                    abs(total.x) > slop &&
                        abs(total.x) > abs(total.y)
                if (pastHorizontalSlop) {
                    // Only a leftward swipe, or one from an already open card, starts dragging.
                    if (!(total.x < 0f || offsetX.floatValue < 0f)) {
                        break
                    }
                    // Stop a running spring so it cannot overwrite offsetX during the drag.
                    snapJob.value?.cancel()
                    horizontal = true
                }
            }

            if (horizontal) {
                // Only this event's movement is applied, so the distance spent crossing the slop
                // never moves the card.
                val dx = change.positionChange().x
                // At width 400 the offset stays within -260..0, so the card never opens past 65%
                // of its width or moves right of zero.
                val maxOffsetPx = widthPx.floatValue * 0.65f
                offsetX.floatValue =
                    (offsetX.floatValue + dx)
                        .coerceIn(-maxOffsetPx, 0f)
                change.consume()
                val past =
                    widthPx.floatValue > 0f &&
                        -offsetX.floatValue >= widthPx.floatValue * triggerFraction
                if (past && !hapticFired) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    hapticFired = true
                } else if (!past && hapticFired) {
                    hapticFired = false
                }
            }
        }
    }
}
