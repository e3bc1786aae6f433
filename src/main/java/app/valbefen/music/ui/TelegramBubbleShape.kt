/*
 * Builds a chat-bubble outline as a rounded rectangle. Inside a run of messages, the sender-side
 * corners shrink to a smaller grouped radius, and the last bubble gets a curved tail at its
 * bottom. Outgoing bubbles put the tail bottom-right and incoming ones bottom-left, with mirrored
 * curves. createOutline converts the dp settings with the given density and traces one closed path
 * clockwise from the top edge.
 */
package app.valbefen.music.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

class TelegramBubbleShape(
    private val isOutgoing: Boolean,
    private val isFirstInGroup: Boolean,
    private val isLastInGroup: Boolean,
    private val cornerRadiusDp: Dp = 17.dp,
    private val groupedCornerDp: Dp = 5.dp,
    private val tailWidthDp: Dp = 6.dp,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val w = size.width
        val h = size.height
        // The radius is capped at half the shorter side so opposite arcs never overlap. For
        // example, 17 dp at density 2 is 34 px, but on a 40 px tall bubble it becomes 20 px.
        val cornerPx = with(density) { cornerRadiusDp.toPx() }.coerceAtMost(min(w, h) / 2f)
        // Grouped corners never exceed the main radius.
        val groupedCorner = with(density) { groupedCornerDp.toPx() }.coerceAtMost(cornerPx)
        // Only the last bubble reserves tail width. Other bubbles get 0, so their body fills the
        // whole width.
        val tailPx = if (isLastInGroup) with(density) { tailWidthDp.toPx() } else 0f

        val path =
            Path().apply {
                if (isOutgoing) {
                    // Справа внутри; «хвост» — у нижнего правого угла, зеркально входящим.
                    val minBodyRight = cornerPx * 2f
                    // The body ends where the tail begins, but stays at least two radii wide so
                    // the left arcs still fit.
                    val bodyRight = (w - tailPx).coerceAtLeast(minBodyRight)
                    val tr = if (isFirstInGroup) cornerPx else groupedCorner
                    // The fixed 3 px corner is used only when the bubble is last but its tail is 1
                    // px or narrower, so no tail gets drawn.
                    val br = if (isLastInGroup) 3f else groupedCorner

                    moveTo(cornerPx, 0f)
                    lineTo(bodyRight - tr, 0f)
                    arcTo(Rect(bodyRight - tr * 2f, 0f, bodyRight, tr * 2f), -90f, 90f, false)

                    // The right edge runs down to just above the bottom. One curve then sweeps out
                    // to the tip at (w, h), and a second returns along the bottom to 1.15 tail
                    // widths left of the body edge.
                    if (isLastInGroup && tailPx > 1f) {
                        // On short bubbles this start point is kept below the end of the top-right
                        // arc.
                        lineTo(bodyRight, (h - cornerPx * 0.95f).coerceAtLeast(tr))
                        cubicTo(
                            bodyRight,
                            h - tailPx * 0.55f,
                            bodyRight + tailPx * 0.45f,
                            h - tailPx * 0.12f,
                            w,
                            h,
                        )
                        cubicTo(
                            bodyRight + tailPx * 0.15f,
                            h,
                            bodyRight - tailPx * 0.55f,
                            h,
                            bodyRight - tailPx * 1.15f,
                            h,
                        )
                    } else {
                        lineTo(bodyRight, h - br)
                        arcTo(Rect(bodyRight - br * 2f, h - br * 2f, bodyRight, h), 0f, 90f, false)
                    }

                    lineTo(cornerPx, h)
                    arcTo(Rect(0f, h - cornerPx * 2f, cornerPx * 2f, h), 90f, 90f, false)

                    lineTo(0f, cornerPx)
                    arcTo(Rect(0f, 0f, cornerPx * 2f, cornerPx * 2f), 180f, 90f, false)
                    close()
                } else {
                    val tl = if (isFirstInGroup) cornerPx else groupedCorner
                    val bl = if (isLastInGroup) 3f else groupedCorner

                    // The incoming body spans tailPx to w. The top-right and bottom-right corners
                    // always use the full radius.
                    moveTo(tailPx + tl, 0f)
                    lineTo(w - cornerPx, 0f)
                    arcTo(Rect(w - cornerPx * 2f, 0f, w, cornerPx * 2f), -90f, 90f, false)
                    lineTo(w, h - cornerPx)
                    arcTo(Rect(w - cornerPx * 2f, h - cornerPx * 2f, w, h), 0f, 90f, false)

                    if (isLastInGroup && tailPx > 1f) {
                        // The bottom edge stops 2.15 tail widths from the left. The curves then
                        // reach the tip at (0, h) and climb back to the body's left edge.
                        lineTo(tailPx + tailPx * 1.15f, h)
                        cubicTo(
                            tailPx + tailPx * 0.55f,
                            h,
                            tailPx - tailPx * 0.15f,
                            h,
                            0f,
                            h,
                        )
                        cubicTo(
                            tailPx - tailPx * 0.45f,
                            h - tailPx * 0.12f,
                            tailPx,
                            h - tailPx * 0.55f,
                            tailPx,
                            (h - cornerPx * 0.95f).coerceAtLeast(tl),
                        )
                    } else {
                        lineTo(tailPx + bl, h)
                        arcTo(Rect(tailPx, h - bl * 2f, tailPx + bl * 2f, h), 90f, 90f, false)
                    }

                    lineTo(tailPx, tl)
                    arcTo(Rect(tailPx, 0f, tailPx + tl * 2f, tl * 2f), 180f, 90f, false)
                    close()
                }
            }
        return Outline.Generic(path)
    }
}
