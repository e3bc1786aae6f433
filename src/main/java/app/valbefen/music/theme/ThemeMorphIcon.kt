/*
 * Draws an icon on a 24-unit grid that morphs between a moon and a sun: seven animated floats move
 * toward targets picked by toggled, and one Canvas pass reads them. The disk, the clearing circle
 * and the rays are drawn in that order inside a single rotation. So the cut removes only disk
 * pixels already drawn, and the rays drawn after it are never cleared.
 */
package app.valbefen.music.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.minDimension
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Timing curve shared by all morph animations.
private val ThemeMorphEasing = CubicBezierEasing(0.455f, 0.03f, 0.515f, 0.955f)

/**
 * Two-state icon that morphs between a moon and a sun.
 *
 * `toggled = true`  → rendered as SUN (rays + smaller full disk)
 * `toggled = false` → rendered as MOON (disk with a crescent notch)
 *
 * Every property (core scale/rotation, eclipse-cut position/scale, ray
 * alpha/scale) is its own animateFloatAsState value.
 *
 * The canvas is drawn with an `Offscreen` compositing strategy so that the
 * `BlendMode.Clear` cut only clears pixels of this icon.
 */
@Composable
fun ThemeMorphIcon(
    toggled: Boolean,
    tint: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp,
) {
    // Sun rays sit 45 degrees apart, so the 90 degree sun pose looks the same as an unrotated one.
    val rotation by animateFloatAsState(
        targetValue = if (toggled) 90f else -18f,
        animationSpec = tween(450, easing = ThemeMorphEasing),
        label = "morphRotation"
    )
    val coreScale by animateFloatAsState(
        targetValue = if (toggled) 0.615f else 1f,
        animationSpec = tween(450, easing = ThemeMorphEasing),
        label = "morphCoreScale"
    )
    // With cutTy, this moves the cut centre from (16.4, 8.6) to (22.0, 3.0) grid units, toward the
    // top-right corner, while the cut shrinks.
    val cutTx by animateFloatAsState(
        targetValue = if (toggled) 5.6f else 0f,
        animationSpec = tween(450, easing = ThemeMorphEasing),
        label = "morphCutTx"
    )
    val cutTy by animateFloatAsState(
        targetValue = if (toggled) -5.6f else 0f,
        animationSpec = tween(450, easing = ThemeMorphEasing),
        label = "morphCutTy"
    )
    // Shrinks toward 0.01 rather than zero; the check in the draw block decides whether the cut is
    // drawn at all.
    val cutScale by animateFloatAsState(
        targetValue = if (toggled) 0.01f else 1f,
        animationSpec = tween(450, easing = ThemeMorphEasing),
        label = "morphCutScale"
    )
    // Runs for 320 ms against 450 ms for the rest, so the rays finish fading before the rotation
    // and scaling settle.
    val raysAlpha by animateFloatAsState(
        targetValue = if (toggled) 1f else 0f,
        animationSpec = tween(320, easing = ThemeMorphEasing),
        label = "morphRaysAlpha"
    )
    val raysScale by animateFloatAsState(
        targetValue = if (toggled) 1f else 0.5f,
        animationSpec = tween(450, easing = ThemeMorphEasing),
        label = "morphRaysScale"
    )

    Canvas(
        modifier = modifier
            .size(iconSize)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    ) {
        // Maps the 24-unit grid onto the canvas's shorter side; for example, 60 px gives s = 2.5
        // and a centre at (30, 30).
        val s = size.minDimension / 24f
        val center = Offset(12f * s, 12f * s)

        // --- Whole icon rotates between the moon and sun states ----------
        withTransform({ rotate(degrees = rotation, pivot = center) }) {
            // The radius is 7.8 units for the moon and about 4.8 units (7.8 × 0.615) for the sun.
            drawCircle(
                color = tint,
                radius = coreScale * 7.8f * s,
                center = center
            )

            // --- Eclipse cut: punches the crescent notch out of the disk --
            if (cutScale * 6.4f * s > 0.05f) {
                drawCircle(
                    color = Color.Black,
                    radius = cutScale * 6.4f * s,
                    center = Offset((16.4f + cutTx) * s, (8.6f + cutTy) * s),
                    blendMode = BlendMode.Clear
                )
            }

            // --- Sun rays ----------------------------------------------
            if (raysAlpha > 0.005f) {
                // Multiplies the tint's own alpha, so a translucent tint stays translucent at full
                // ray opacity.
                val rayColor = tint.copy(alpha = tint.alpha * raysAlpha)
                // At scale 0.5 the rays span 3.85 to 5.3 units from the centre; they grow out to
                // 7.7 to 10.6 units at scale 1.
                withTransform({ scale(scaleX = raysScale, scaleY = raysScale, pivot = center) }) {
                    RayAngles.forEach { angle ->
                        val rad = angle * PI / 180.0
                        val cosA = cos(rad).toFloat()
                        val sinA = sin(rad).toFloat()
                        // A round cap adds half of the 1.95 width, so ray tips reach 11.575 units,
                        // just inside the grid's 12-unit half-width.
                        drawLine(
                            color = rayColor,
                            start = Offset(12f + cosA * 7.7f, 12f + sinA * 7.7f) * s,
                            end = Offset(12f + cosA * 10.6f, 12f + sinA * 10.6f) * s,
                            strokeWidth = 1.95f * s,
                            cap = StrokeCap.Round
                        )
                    }
                }
            }
        }
    }
}

/**
 * Angles run clockwise from the positive x axis, because canvas y grows downward.
 */
private val RayAngles = intArrayOf(0, 45, 90, 135, 180, 225, 270, 315)
