package app.valbefen.music.theme

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

private const val THEME_REVEAL_DURATION_MS = 450

/** Fraction of the reveal radius taken up by the gradient soft edge.
 *  The coverage radius is divided by `(1 - softEdge)` so the hole
 *  fully covers the farthest corner plus this extra softness band.
 */
private const val THEME_REVEAL_SOFT_EDGE = 0.4f

/** Cubic-bezier easing for the reveal animation. */
private val ThemeRevealEasing =
    CubicBezierEasing(0.455f, 0.030f, 0.515f, 0.955f)

/**
 * Radius that fully covers the canvas from the reveal origin.
 *
 * `cx`/`cy` are the reveal origin in canvas-local pixels; `w`/`h` are the
 * canvas dimensions. Returns `hypot(max(cx, w - cx), max(cy, h - cy)) /
 * (1 - softEdge)`, with `softEdge` clamped to 0..0.9. When `softEdge` is 0
 * this equals the corner radius.
 */
private fun computeThemeRevealCoverRadius(
    cx: Float,
    cy: Float,
    w: Float,
    h: Float,
    softEdge: Float = THEME_REVEAL_SOFT_EDGE
): Float {
    // For example, a 1000×2000 canvas with the origin at (200, 500) gives dx = 800 and dy = 1500,
    // so the farthest corner is 1700 px away; divided by 1 − 0.4 this yields about 2833 px.
    val dx = max(cx, w - cx)
    val dy = max(cy, h - cy)
    // The upper bound keeps the divisor at 0.1 or more, so a soft edge of 1 cannot divide by zero.
    val softEdgeClamped = softEdge.coerceIn(0f, 0.9f)
    return hypot(dx, dy) / (1f - softEdgeClamped)
}

/**
 * Holds what the overlay needs while one reveal runs: the frame captured before the theme changed,
 * the unclamped tap origin, and the direction, which chooses the blend mode.
 */
private data class ActiveThemeReveal(
    val oldSnapshot: ImageBitmap,
    val origin: Offset,
    val toDark: Boolean
)

/**
 * Hosts the app content in a [androidx.compose.ui.graphics.layer.GraphicsLayer]
 * and, when the callback passed to [content] is invoked with an origin, captures
 * the current frame, applies the toggled theme and animates a circular reveal
 * from that origin.
 */
@Composable
fun ThemeRevealHost(
    isDark: Boolean,
    onApplyTheme: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (onRequestThemeToggle: (Offset) -> Unit) -> Unit
) {
    val scope = rememberCoroutineScope()
    val appLayer = rememberGraphicsLayer()
    /**
     * While non-null, an overlay Canvas is composed over the content; null means no reveal is on
     * screen.
     */
    var reveal by remember { mutableStateOf<ActiveThemeReveal?>(null) }
    val progress = remember { Animatable(0f) }
    /**
     * Keeps the running reveal so that a new request cancels it before starting its own.
     */
    var animJob by remember { mutableStateOf<Job?>(null) }

    /**
     * The target is the opposite of the isDark value captured when this lambda was built during
     * the latest composition.
     */
    val onRequestThemeToggle: (Offset) -> Unit = { rawOrigin ->
        val toDark = !isDark
        animJob?.cancel()
        animJob = scope.launch {
            var bitmap: ImageBitmap? = null
            try {
                // Reads back whatever was last recorded into appLayer by the drawWithContent block
                // below; any failure leaves bitmap null. A newer tap's cancel ends this reveal
                // here, before it applies a theme.
                bitmap = appLayer.toImageBitmap()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
            // Without a usable snapshot, the theme is applied at once with no animation.
            if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
                reveal = null
                onApplyTheme(toDark)
                return@launch
            }
            val fromPosition = if (toDark) 0f else 1f
            val toPosition = if (toDark) 1f else 0f
            // Snapping before reveal is set makes the first overlay frame match the old screen:
            // radius 0 (no hole) for dark, and full coverage (everything kept) for light.
            progress.snapTo(fromPosition)
            reveal = ActiveThemeReveal(
                oldSnapshot = bitmap,
                origin = rawOrigin,
                toDark = toDark
            )
            // The theme is applied only after the overlay exists, so the recomposed content
            // underneath stays hidden by the snapshot until the animation uncovers it.
            onApplyTheme(toDark)
            try {
                progress.animateTo(
                    targetValue = toPosition,
                    animationSpec = tween(
                        durationMillis = THEME_REVEAL_DURATION_MS,
                        easing = ThemeRevealEasing
                    )
                )
            } finally {
                // Runs on completion and on cancellation alike, so the overlay never outlives its
                // animation.
                reveal = null
            }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    // Record the content into the layer so it can be captured,
                    // then draw the layer itself.
                    appLayer.record {
                        // The explicit label is needed because inside record the receiver is the
                        // layer's own DrawScope, not the content scope.
                        this@drawWithContent.drawContent()
                    }
                    // Drawing the layer is what actually puts the content on screen; recording
                    // alone only stores it for capture.
                    drawLayer(appLayer)
                }
        ) {
            content(onRequestThemeToggle)
        }

        val activeReveal = reveal
        if (activeReveal != null) {
            // Reading the Animatable here in composition makes the overlay recompose on every
            // animation frame.
            val revealProgress = progress.value
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    // Offscreen compositing so the blend modes only affect this
                    // canvas's own pixels.
                    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            ) {
                val w = size.width
                val h = size.height
                if (w <= 0f || h <= 0f) return@Canvas

                // An origin outside the bounds is clamped to the edge, e.g. x = −20 becomes 0.
                val origin = Offset(activeReveal.origin.x.coerceIn(0f, w), activeReveal.origin.y.coerceIn(0f, h))
                // Progress scales the cover radius, so at 1 the opaque part of the gradient (60 %
                // of the radius) reaches exactly the farthest corner, since the cover radius is
                // that distance divided by 0.6.
                val radius = computeThemeRevealCoverRadius(origin.x, origin.y, w, h) * revealProgress

                // Old theme snapshot, full-bleed, always underneath.
                drawImage(
                    image = activeReveal.oldSnapshot,
                    dstSize = IntSize(w.roundToInt(), h.roundToInt())
                )

                // Dark runs progress 0→1, so the hole in the old snapshot grows from the origin.
                // Light runs 1→0, so the kept circle of old snapshot shrinks, and the new theme
                // closes in from the edges.
                if (activeReveal.toDark) {
                    // Erase the old snapshot inside a growing soft-edged hole.
                    if (radius > 0.5f) {
                        // DstOut removes the snapshot where the gradient is opaque, uncovering the
                        // new content below.
                        drawRect(
                            brush = Brush.radialGradient(
                                0.0f to Color.Black,
                                0.60f to Color.Black,
                                1.0f to Color.Transparent,
                                center = origin,
                                radius = radius
                            ),
                            blendMode = BlendMode.DstOut
                        )
                    }
                } else {
                    // Keep the old snapshot only inside the radius; with an
                    // effectively zero radius, clear the canvas entirely.
                    if (radius <= 0.5f) {
                        // Clear wipes the whole overlay, since a near-zero gradient would still
                        // tint pixels.
                        drawRect(color = Color.Transparent, blendMode = BlendMode.Clear)
                    } else {
                        // DstIn keeps the snapshot only where the gradient is opaque, fading
                        // across the outer 40 % of the radius.
                        drawRect(
                            brush = Brush.radialGradient(
                                0.0f to Color.Black,
                                0.60f to Color.Black,
                                1.0f to Color.Transparent,
                                center = origin,
                                radius = radius
                            ),
                            blendMode = BlendMode.DstIn
                        )
                    }
                }
            }
        }
    }
}
