/*
 * Springs the swipe offset from its release value back to zero, writing every frame into offsetX.
 */
package app.valbefen.music.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState

internal suspend fun animateSwipeBack(from: Float, offsetX: MutableFloatState) {
    animate(from, 0f, 0f, spring(dampingRatio = 0.82f, stiffness = 400f)) { value, _ ->
        offsetX.floatValue = value
    }
}
