/*
 * Runs the hold-to-record gesture for one press. The first down starts a recording. Each later
 * event for that same pointer becomes cancel and lock progress until the finger lifts, a threshold
 * is crossed or the pointer disappears. Progress goes out through onHoldDragUpdate. A started
 * recording ends in send, cancel or lock, or in none of them if the pointer vanishes.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * The long-press / drag-to-lock / drag-to-cancel state machine for the hold
 * voice-record button. Releasing the pointer sends the recording, dragging
 * left far enough cancels it and dragging up far enough locks it.
 */
@Suppress("LongParameterList")
internal suspend fun AwaitPointerEventScope.holdVoiceRecordingGesture(
    state: ValbefenUiState,
    hasMicPermission: () -> Boolean,
    onRequestMicPermission: () -> Unit,
    haptic: HapticFeedback,
    onStartVoiceRecording: () -> Boolean,
    onHoldDragUpdate: (Float, Float) -> Unit,
    onFinishAndSendVoice: () -> Unit,
    cancelDistPx: Float,
    lockDistPx: Float,
    onCancelVoiceRecording: () -> Unit,
    onLockVoiceRecording: () -> Unit,
) {
    // Waits even for a down that is already consumed, so the gesture still starts when another
    // handler has claimed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // While a chat send is in progress, the press is ignored and left unconsumed.
    if (!state.isChatSending) {
        if (!hasMicPermission()) {
            // Without permission, only the request fires; the down stays unconsumed and no
            // recording starts, so the user must press again.
            onRequestMicPermission()
            return
        }
        down.consume()
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        val started = onStartVoiceRecording()
        // If recording could not start, no drag is tracked and no further callback fires.
        if (!started) return
        val originX = down.position.x
        val originY = down.position.y
        var released = false
        while (true) {
            val ev = awaitPointerEvent()
            // Only the original pointer is followed; if its change is missing, the loop ends with
            // released still false, so nothing is sent or reset.
            val change = ev.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) {
                released = true
                break
            }
            // Consuming each move marks it as handled for other pointer handlers.
            change.consume()
            val dragX = (change.position.x - originX)
            val dragY = (change.position.y - originY)
            // Normalize drag distances to 0..1
            val cancel = (-dragX / cancelDistPx).coerceIn(0f, 1f)
            // Upward lock progress counts only while cancel is under 0.25, so a drag that is 0.25
            // or more to the left forces lock to 0.
            val lock = if (cancel < 0.25f) (-dragY / lockDistPx).coerceIn(0f, 1f) else 0f
            onHoldDragUpdate(cancel, lock)
            when {
                // Cancel is tested before lock; either threshold ends the gesture at once, and
                // onHoldDragUpdate is not reset on this path.
                cancel >= 1f -> {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onCancelVoiceRecording()
                    return
                }
                lock >= 1f -> {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onLockVoiceRecording()
                    return
                }
            }
        }
        if (released) {
            // Released normally → send
            onHoldDragUpdate(0f, 0f)
            onFinishAndSendVoice()
        }
    }
}
