/*
 * Draws the voice-message widgets of a chat screen in Jetpack Compose and formats the numbers they
 * show. decodeTelegramWaveform unpacks a base64 string of 5-bit amplitudes and resamples it to a
 * fixed number of bar heights. TelegramWaveformBar paints those bars in two colours split at the
 * playback fraction and turns touches into seek fractions. TelegramVoiceBubbleContent keeps no
 * player state of its own: the caller passes position, duration, speed and flags, and the bubble
 * converts them into a fraction for the bar and converts seek fractions back into milliseconds for
 * onSeekTo. The recording widgets only animate the progress and amplitude values the caller passes
 * in, and the functions at the end turn milliseconds and token amounts into short strings.
 */
package app.valbefen.music.ui

import android.util.Base64
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.data.ChatVoiceAttachment
import app.valbefen.music.theme.LocalValbefenColors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Decode Telegram `waveformB64` (5-bit packed samples) into [barCount] bar heights in 0..1.
 * When [waveformB64] is empty, returns a gentle visual placeholder (not logical progress).
 */
internal fun decodeTelegramWaveform(waveformB64: String, barCount: Int): FloatArray {
    // A non-positive count yields an empty array, so callers that index the result must ask for at
    // least one bar.
    if (barCount <= 0) return FloatArray(0)
    // Base64 errors are swallowed by runCatching and treated like a blank string, so malformed
    // input falls through to the placeholder below.
    val bytes = runCatching {
        if (waveformB64.isBlank()) ByteArray(0) else Base64.decode(waveformB64, Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))
    if (bytes.isEmpty()) {
        // Placeholder heights follow 0.22 + 0.55·|sin(14t + 0.7)| with t = i/barCount. They stay
        // between 0.22 and 0.77, stretch the same shape over any bar count and carry no audio
        // information.
        return FloatArray(barCount) { i ->
            val t = i.toFloat() / barCount
            (0.22f + 0.55f * abs(sin(t * 14f + 0.7f))).coerceIn(0.12f, 0.95f)
        }
    }
    // Each sample takes 5 bits, and trailing bits that cannot form a whole sample are ignored: 3
    // bytes hold 24 bits and give 4 samples.
    val samples = (bytes.size * 8) / 5
    if (samples <= 0) return FloatArray(barCount) { 0.25f }
    val out = FloatArray(barCount)
    // ratio is samples per bar. Above 1, samples are skipped between bars; below 1, one sample is
    // repeated over several bars.
    val ratio = samples.toFloat() / barCount.toFloat()
    // accum is the running fractional sample position reached by the bars filled so far.
    var accum = 0f
    var barIdx = 0
    // nextThresh is the only sample index the loop reads next; every index before it is passed
    // over.
    var nextThresh = 0
    // With 10 samples and 4 bars (ratio 2.5), accum reaches 2.5, 5, 7.5 and 10, so samples 0, 2, 5
    // and 7 fill bars 0 to 3.
    for (idx in 0 until samples) {
        if (idx == nextThresh) {
            // Advance until the threshold moves; each step assigns this sample to one more bar.
            var repeatCount = 0
            var thresh = nextThresh
            // With 2 samples and 5 bars (ratio 0.4), this loop runs three times for sample 0
            // (accum 0.4, 0.8, 1.2) and twice for sample 1 (1.6, 2.0), giving bars s0, s0, s0, s1,
            // s1.
            while (thresh == nextThresh) {
                accum += ratio
                thresh = accum.toInt()
                repeatCount++
            }
            // Samples are packed least-significant bit first: sample idx starts at bit idx·5,
            // counting from bit 0 of byte 0.
            val bitPos = idx * 5
            val byteIdx = bitPos / 8
            if (byteIdx >= bytes.size) break
            val offset = bitPos - byteIdx * 8
            // inLow is how many of the sample's bits sit in the current byte, and a positive
            // highBits is how many spill into the next byte. For idx 1, bitPos 5 gives offset 5,
            // so 3 bits come from the top of byte 0 and 2 from the bottom of byte 1.
            val inLow = 8 - offset
            val highBits = 5 - inLow
            val mask = (1 shl minOf(5, inLow)) - 1
            // and 0xFF turns the signed Kotlin byte into 0..255 before shifting, so the sign bit
            // cannot leak into the sample.
            var value = ((bytes[byteIdx].toInt() and 0xFF) ushr offset) and mask
            if (highBits > 0 && byteIdx + 1 < bytes.size) {
                val highPart = (bytes[byteIdx + 1].toInt() and 0xFF) and ((1 shl highBits) - 1)
                // The spilled bits are the high part of the sample, so they go above the inLow
                // bits already taken.
                value = value or (highPart shl inLow)
            }
            // A 5-bit value runs 0..31, so dividing by 31 maps it onto 0..1.
            val normalized = (value.toFloat() / 31f).coerceIn(0f, 1f)
            for (j in 0 until repeatCount) {
                // Returns as soon as every bar has a value, even if samples remain.
                if (barIdx >= barCount) return out
                out[barIdx] = normalized
                barIdx++
            }
            // The next sample read is the one at the new threshold; those in between are never
            // decoded.
            nextThresh = thresh
        }
    }
    // Bars still unset, for example when float rounding leaves accum short of the last bar, get a
    // low fixed height instead of zero.
    while (barIdx < barCount) {
        out[barIdx] = 0.08f
        barIdx++
    }
    return out
}

/**
 * Telegram-style voice bar: center-aligned rounded bars, the played part drawn in [activeColor]
 * over [inactiveColor], with optional tap/drag seeking.
 */
@Composable
fun TelegramWaveformBar(
    waveformB64: String,
    /** Playback position 0..1. */
    fraction: Float,
    activeColor: Color,
    inactiveColor: Color,
    /** When true and [fraction] <= 0, the whole bar is drawn in [activeColor]. */
    fullWhenEmpty: Boolean = false,
    /** Enables tap/drag seeking. */
    seekable: Boolean = true,
    onSeekFraction: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scrub — отклик на руку, не жди трек. Существует ровно пока палец на полосе.
    val isScrubbing = remember { mutableStateOf(false) }
    // Holds the finger position as a fraction; it is only shown while isScrubbing is true.
    val scrubFraction = remember { mutableFloatStateOf(0f) }
    // The running gesture loop calls the newest callback, so a length that arrives later maps seeks.
    val currentOnSeekFraction by rememberUpdatedState(onSeekFraction)
    // Order of precedence: the live scrub position, then the all-active look for fullWhenEmpty,
    // then the clamped playback fraction.
    val shownFraction = when {
        isScrubbing.value -> scrubFraction.floatValue
        fullWhenEmpty && fraction <= 0f -> 1f
        else -> fraction.coerceIn(0f, 1f)
    }
    val seekModifier = if (seekable) {
        // Keyed on the waveform and seekable, so the gesture loop restarts when either changes.
        // The scrub state comes from remember, not from these keys.
        Modifier.pointerInput(waveformB64, seekable) {
            val touchSlop = viewConfiguration.touchSlop
            awaitEachGesture {
                val down = awaitFirstDown()
                // Width is read at touch-down and floored at 1 px, so the divisions below never
                // divide by zero.
                val barWidthPx = size.width.toFloat().coerceAtLeast(1f)
                val startX = down.position.x
                var lastX = startX
                var dragging = false
                // Follows only the first finger. The loop ends when that finger lifts or its
                // change is missing from an event.
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break
                    lastX = change.position.x
                    // A move beyond touch slop turns the tap into a scrub.
                    if (!dragging && abs(lastX - startX) > touchSlop) dragging = true
                    if (dragging) {
                        scrubFraction.floatValue = (lastX / barWidthPx).coerceIn(0f, 1f)
                        isScrubbing.value = true
                        // Moves are consumed only after the slop is passed, so a tap or a small
                        // move stays unconsumed for other handlers.
                        change.consume()
                    }
                }
                // Every gesture ends in a seek, a plain tap included: on a 300 px bar, lifting at
                // x = 90 seeks to 0.3. Clearing isScrubbing hands the display back to the playback
                // fraction.
                isScrubbing.value = false
                currentOnSeekFraction((lastX / barWidthPx).coerceIn(0f, 1f))
            }
        }
    } else {
        Modifier
    }

    Canvas(
        modifier = modifier
            .height(24.dp)
            .then(seekModifier),
    ) {
        // Geometry in dp: 2 dp bars every 3 dp, with heights from 2.5 to 17 dp inside a 24 dp tall
        // canvas.
        val barWidth = 2.dp.toPx()
        val step = 3.dp.toPx()
        val minH = 2.5.dp.toPx()
        val maxH = 17.dp.toPx()
        // One bar per 3 dp of width, held between 12 and 80. A 240 dp bar gives 80 bars; a wider
        // one still stops at 80 and leaves empty space on the right.
        val barCountCap = ((size.width / step).toInt()).coerceIn(12, 80)
        // Decoding runs inside the draw block, so it repeats on every redraw, including each frame
        // of a scrub.
        val bars = decodeTelegramWaveform(waveformB64, barCountCap)
        val centerY = size.height / 2f
        val cornerR = CornerRadius(barWidth / 2f, barWidth / 2f)

        fun DrawScope.drawBars(color: Color) {
            var i = 0
            // The width test stops drawing once a bar would overflow, so a canvas too narrow for
            // 12 bars shows fewer bars than were decoded.
            while (i < barCountCap && i * step + barWidth <= size.width) {
                val x = i * step
                val norm = bars[i].coerceIn(0f, 1f)
                // Height is linear in the value and centred vertically: 0.5 gives 2.5 + 0.5·14.5 =
                // 9.75 dp.
                val h = (minH + norm * (maxH - minH)).coerceIn(minH, maxH)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x, centerY - h / 2f),
                    size = Size(barWidth, h),
                    cornerRadius = cornerR,
                )
                i++
            }
        }

        // Every bar is painted inactive first and then repainted in the active colour inside a
        // clip that ends at the played width, so the bar under the boundary is split between the
        // two colours.
        drawBars(inactiveColor)
        val activeWidth = size.width * shownFraction
        // The 0.5 px threshold skips the second pass when almost nothing has played.
        if (activeWidth > 0.5f) {
            clipRect(0f, 0f, activeWidth, size.height) {
                drawBars(activeColor)
            }
        }
    }
}

/** Живой вейвформ во время записи — те же центрированные столбики, новые справа. */
@Composable
fun TelegramLiveWaveformBar(
    bars: List<Float>,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier.height(22.dp)) {
        val barWidth = 2.dp.toPx()
        val step = 3.5.dp.toPx()
        val minH = 2.5.dp.toPx()
        val maxH = 18.dp.toPx()
        // One slot per 3.5 dp of width, never fewer than 8.
        val barCountCap = ((size.width / step).toInt()).coerceAtLeast(8)
        // Only the last barCountCap levels are drawn, so the newest level sits at the right end
        // and older ones drop off the left as the list grows.
        val visible = if (bars.size > barCountCap) bars.takeLast(barCountCap) else bars
        val centerY = size.height / 2f
        val cornerR = CornerRadius(barWidth / 2f, barWidth / 2f)
        var x = 0f
        visible.forEach { norm ->
            if (x + barWidth > size.width) return@forEach
            // norm is clamped before mixing, so heights stay within 2.5..18 dp.
            val h = minH + norm.coerceIn(0f, 1f) * (maxH - minH)
            drawRoundRect(
                color = color,
                topLeft = Offset(x, centerY - h / 2f),
                size = Size(barWidth, h),
                cornerRadius = cornerR,
            )
            x += step
        }
    }
}

/**
 * Voice message bubble content: play button, waveform, duration, speed chip and an optional
 * transcript that can be expanded.
 */
@Composable
fun TelegramVoiceBubbleContent(
    voice: ChatVoiceAttachment,
    /** Own outgoing message; switches to the light-on-accent palette. */
    isOutgoing: Boolean,
    isActive: Boolean,
    isPlaying: Boolean,
    isLoading: Boolean,
    positionMs: Long,
    durationMs: Long,
    speed: Float,
    onTogglePlay: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onCycleSpeed: () -> Unit,
) {
    val colors = LocalValbefenColors.current
    // Keyed on voice.url, so the transcript collapses again when this slot shows another
    // attachment.
    var showTranscript by remember(voice.url) { mutableStateOf(false) }

    // Player duration while active, otherwise the attachment's own duration (1 s fallback).
    val audioMs = if (isActive && durationMs > 0L) {
        durationMs
    } else if (voice.durationSec > 0f) {
        (voice.durationSec * 1000f).toLong()
    } else {
        1000L
    }
    // Inactive messages always get 0 here, although the bar can still look full through
    // fullWhenEmpty. For example, position 15000 of 60000 ms gives 0.25.
    val fraction = when {
        isActive && audioMs > 0L -> (positionMs.toFloat() / audioMs.toFloat()).coerceIn(0f, 1f)
        else -> 0f
    }

    // Outgoing bubbles invert the palette: a white play circle with a primaryDeep icon and a white
    // waveform. Incoming ones use primary, and their inactive tint depends on dark mode.
    val playBg = if (isOutgoing) Color.White else colors.primary
    val playIcon = if (isOutgoing) colors.primaryDeep else Color.White
    val wfActive = if (isOutgoing) Color.White else colors.primary
    val wfInactive = if (isOutgoing) Color.White.copy(alpha = 0.36f)
        else if (colors.isDark) Color.White.copy(alpha = 0.22f) else colors.primary.copy(alpha = 0.24f)
    val timeColor = if (isOutgoing) Color.White.copy(alpha = 0.82f) else colors.textSecondary
    val transcriptBlank = voice.transcript.isBlank()

    // Bubble width stays between 216 and 278 dp whatever the waveform length.
    Column(modifier = Modifier.widthIn(min = 216.dp, max = 278.dp)) {

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Spinner only while the active message is loading; otherwise pause or play.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(playBg)
                    .clickable { onTogglePlay() },
                contentAlignment = Alignment.Center,
            ) {
                // A loading message that is already playing shows pause, not the spinner, because
                // the spinner branch needs !isPlaying.
                when {
                    isActive && isLoading && !isPlaying -> CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = playIcon,
                        strokeWidth = 2.2.dp,
                    )
                    isActive && isPlaying -> Icon(
                        Icons.Rounded.Pause, "Пауза",
                        modifier = Modifier.size(22.dp), tint = playIcon,
                    )
                    else -> Icon(
                        Icons.Rounded.PlayArrow, "Воспроизвести",
                        modifier = Modifier.size(24.dp).offset(x = 1.dp), tint = playIcon,
                    )
                }
            }

            // Waveform plus meta row: time, unheard dot, speed chip, transcript toggle.
            Column(modifier = Modifier.weight(1f)) {
                // Seek fractions are converted back against audioMs: 0.25 on a 60000 ms track
                // calls onSeekTo(15000). The lambda checks isActive again, beside the seekable
                // gate.
                TelegramWaveformBar(
                    waveformB64 = voice.waveformB64,
                    fraction = fraction,
                    activeColor = wfActive,
                    inactiveColor = wfInactive,
                    // An unheard incoming message shows a full bar until it is played.
                    fullWhenEmpty = !isOutgoing && !voice.heard && !isActive,
                    // Seeking only for the active message.
                    seekable = isActive,
                    onSeekFraction = { f -> if (isActive && audioMs > 0L) onSeekTo((f * audioMs).toLong()) },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(2.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Shows elapsed time once the active message's position is past 0, otherwise
                    // the total length. At position 0 it shows the total, not 0:00.
                    Text(
                        text = formatVoiceShortDuration(if (isActive && positionMs > 0L) positionMs else audioMs),
                        color = timeColor,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Unheard incoming message: dot next to the duration.
                    if (!isOutgoing && !voice.heard) {
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(colors.primaryLight),
                        )
                    }
                    // Speed chip only while this message is active.
                    if (isActive) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(if (isOutgoing) Color.White.copy(alpha = 0.2f) else colors.primarySoft)
                                .clickable { onCycleSpeed() }
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = when {
                                    // The speed is bucketed only for the label: 1.25 shows 1x, 1.5
                                    // shows 1.5x, and 1.9 or more shows 2x. The value itself comes
                                    // from the caller; onCycleSpeed only reports the tap.
                                    speed >= 1.9f -> "2x"
                                    speed >= 1.4f -> "1.5x"
                                    else -> "1x"
                                },
                                color = if (isOutgoing) Color.White else colors.primaryText,
                                style = TextStyle(fontFeatureSettings = "tnum"),
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // The weighted spacer pushes the transcript toggle to the right edge of the
                    // meta row.
                    Spacer(Modifier.weight(1f))
                    // Transcript toggle.
                    if (!transcriptBlank) {
                        // Composed only while a transcript exists, so this colour animation enters
                        // and leaves composition together with the toggle.
                        val trBtnBg by animateColorAsState(
                            targetValue = when {
                                showTranscript -> if (isOutgoing) Color.White.copy(alpha = 0.30f) else colors.primaryTint
                                isOutgoing -> Color.White.copy(alpha = 0.16f)
                                else -> colors.primarySoft
                            },
                            animationSpec = tween(150),
                            label = "trBtnBg",
                        )
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .background(trBtnBg)
                                .clickable { showTranscript = !showTranscript }
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = if (showTranscript) "Скрыть" else "А→",
                                color = if (isOutgoing) Color.White else colors.primaryText,
                                fontSize = 10.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }

        // Sits outside the play row, so the transcript spans the full bubble width. It is visible
        // only when a transcript exists and the toggle is on.
        AnimatedVisibility(
            visible = !transcriptBlank && showTranscript,
            enter = expandVertically(animationSpec = tween(200)) +
                    fadeIn(animationSpec = tween(180)),
            exit = shrinkVertically(animationSpec = tween(180)) +
                    fadeOut(animationSpec = tween(140)),
        ) {
            // Transcript: thin divider and plain text.
            Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(if (isOutgoing) Color.White.copy(alpha = 0.18f) else colors.border),
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = voice.transcript,
                    color = if (isOutgoing) Color.White.copy(alpha = 0.94f) else colors.textPrimary,
                    fontSize = 13.5.sp,
                    lineHeight = 18.5.sp,
                )
            }
        }
    }
}

/**
 * «‹ Влево — отмена» с бегущим бликом; текст гаснет по мере [progress] жеста отмены.
 */
@Composable
fun TelegramSlideToCancelShimmer(
    progress: Float,
    modifier: Modifier = Modifier,
) {
    val colors = LocalValbefenColors.current
    val transition = rememberInfiniteTransition(label = "cancelShimmer")
    // Цикл 1.3 с: блик проходит справа налево.
    val phase by transition.animateFloat(
        initialValue = 1.20f,
        targetValue = -0.40f,
        animationSpec = infiniteRepeatable(
            animation = tween(1300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerPhase",
    )
    // Fades faster than the gesture progresses: progress 0.5 leaves alpha 0.425, and the text is
    // invisible from about 0.87 on.
    val fade = (1f - progress * 1.15f).coerceIn(0f, 1f)
    // Three stops 0.25 apart, centred on phase and each clamped to 0..1, stay in order. While
    // phase is below -0.25, in roughly the last 120 ms of each cycle, all stops sit at 0 and the
    // text is plain textSecondary, which leaves a pause between sweeps.
    val brush = Brush.linearGradient(
        (phase - 0.25f).coerceIn(0f, 1f) to colors.textSecondary,
        phase.coerceIn(0f, 1f) to colors.textPrimary,
        (phase + 0.25f).coerceIn(0f, 1f) to colors.textSecondary,
    )
    Text(
        text = "‹ Влево — отмена",
        modifier = modifier.alpha(fade),
        style = TextStyle(brush = brush),
        fontSize = 13.5.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * Telegram voice record-to-lock overlay: a lock pill that rises with [slideProgress] and a
 * record circle pulsing with [amplitude] 0..1; both react to [cancelProgress].
 */
@Composable
fun TelegramRecordCircleOverlay(
    amplitude: Float,
    slideProgress: Float,
    cancelProgress: Float,
    modifier: Modifier = Modifier,
) {
    val colors = LocalValbefenColors.current
    // Amplitude is smoothed over 90 ms, so the ring pulse follows the voice without jumping
    // between readings.
    val level by animateFloatAsState(
        targetValue = amplitude.coerceIn(0f, 1f),
        animationSpec = tween(90, easing = FastOutSlowInEasing),
        label = "recAmp",
    )
    // The circle shrinks as the cancel gesture progresses (down to 0.75).
    val recScale by animateFloatAsState(
        targetValue = (1f - 0.22f * cancelProgress).coerceIn(0.75f, 1f),
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "recScale",
    )
    // The lock pill rises with the slide and fills with primary past 0.72.
    val offsetY = ((1f - 0.45f * slideProgress) * -68f).roundToInt()
    // offsetY goes straight into IntOffset and is in raw pixels, not dp: slideProgress 0 gives -68
    // px and 1 gives -37 px. The pill turns primary with white content once slideProgress passes
    // 0.72.
    val bubbleBg = if (slideProgress > 0.72f) colors.primary else colors.surfaceElevated
    val bubbleFg = if (slideProgress > 0.72f) Color.White else colors.textPrimary
    // Cancel thresholds: the ring turns to the error colour past 0.65, and the pill's alpha, 1 -
    // 1.4·cancel, reaches 0 at about 0.71. recScale at a cancel of 1 is 0.78.
    val ringColor = if (cancelProgress > 0.65f) colors.error else colors.primary

    Box(modifier = modifier, contentAlignment = Alignment.BottomEnd) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .padding(end = 21.dp, bottom = 54.dp)
                .offset { IntOffset(x = 0, y = offsetY) }
                .alpha((1f - 1.4f * cancelProgress).coerceIn(0f, 1f)),
        ) {
            Box(
                modifier = Modifier
                    .width(40.dp)
                    .height(54.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(bubbleBg)
                    .border(1.dp, colors.borderStrong, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon locks at 0.65, but the fill waits until 0.72, so between those
                    // values a closed lock shows on the unfilled pill.
                    Icon(
                        imageVector = if (slideProgress > 0.65f) Icons.Rounded.Lock else Icons.Rounded.LockOpen,
                        contentDescription = "Зафиксировать запись",
                        modifier = Modifier.size(18.dp), tint = bubbleFg,
                    )
                    Text("↑", color = bubbleFg.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Record circle: pulse by amplitude, colour turns to error near cancel.
        Box(
            modifier = Modifier
                .size(118.dp)
                .offset(x = 18.dp, y = 18.dp)
                .scale(recScale),
            contentAlignment = Alignment.Center,
        ) {
            // Radii grow with level: at full amplitude the outer ring reaches 42 + 17 = 59 dp,
            // exactly half the 118 dp box, and the middle ring reaches 48 dp. The solid core stays
            // at 36 dp.
            Canvas(modifier = Modifier.matchParentSize()) {
                val c = center
                val outerR = 42.dp.toPx() + level * 17.dp.toPx()
                val midR = 38.dp.toPx() + level * 10.dp.toPx()
                drawCircle(ringColor.copy(alpha = 0.16f), radius = outerR, center = c)
                drawCircle(ringColor.copy(alpha = 0.28f), radius = midR, center = c)
                drawCircle(ringColor, radius = 36.dp.toPx(), center = c)
            }
            Icon(
                imageVector = Icons.Rounded.Mic,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(28.dp),
            )
        }
    }
}

/**
 * Three pulsing dots (typing indicator): each dot grows and brightens as the phase passes it.
 */
@Composable
fun TelegramTypingDots(
    color: Color,
    dotSize: Dp = 5.dp,
    modifier: Modifier = Modifier,
) {
    // phase sweeps from 0 to 3 in 900 ms, one unit per dot.
    val phase = rememberInfiniteTransition(label = "tgTypingDots").animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "typingPhase",
    ).value
    Row(
        horizontalArrangement = Arrangement.spacedBy(3.5.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier,
    ) {
        // Each dot's closeness to the phase is d = 1 - min(|phase - i|, 1). At phase 1.5, dots 1
        // and 2 get 0.5 and dot 0 gets 0. d maps to a scale of 0.72..1.14 and an alpha of 0.38..1.
        repeat(3) { i ->
            val d = 1f - abs(phase - i).coerceAtMost(1f)
            // scale and alpha only change drawing, not layout, so growing dots never shift the
            // Row's spacing.
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .scale(0.72f + 0.42f * d)
                    .alpha(0.38f + 0.62f * d)
                    .clip(CircleShape)
                    .background(color),
            )
        }
    }
}

/**
 * Draws four bars whose heights follow |sin| of one shared phase, each shifted by 0.9 rad, so a
 * wave runs across them every 900 ms. No audio level is involved.
 */
@Composable
fun TelegramRecordingWaveMini(
    color: Color,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "tgRecMini")
    // The State is read through .value inside the Canvas lambda, so each animation frame only
    // redraws.
    val phase = transition.animateFloat(
        initialValue = 0f,
        targetValue = (PI * 2.0).toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "wavePhase",
    )

    Canvas(modifier = modifier.size(width = 13.dp, height = 11.dp)) {
        val barWidth = 1.8.dp.toPx()
        val gap = 1.6.dp.toPx()
        val centerY = size.height / 2f
        val cornerR = CornerRadius(barWidth / 2f, barWidth / 2f)
        // Bars start every 3.4 dp, so the fourth ends at 12 dp inside the 13 dp width.
        repeat(4) { i ->
            val x = i * (barWidth + gap)
            // Heights run from 35% to 100% of the 11 dp canvas.
            val normalized = 0.35f + 0.65f * abs(sin(phase.value + i * 0.9f))
            val h = size.height * normalized
            drawRoundRect(
                color = color,
                topLeft = Offset(x, centerY - h / 2f),
                size = Size(barWidth, h),
                cornerRadius = cornerR,
            )
        }
    }
}

/** «0:35» / «1:07» из миллисекунд. */
internal fun formatVoiceShortDuration(ms: Long): String {
    // Truncates to whole seconds and floors negatives at 0: 65999 ms gives 1:05. Minutes are not
    // wrapped into hours, so 3725000 ms gives 62:05.
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val m = totalSec / 60L
    val s = totalSec % 60L
    return "%d:%02d".format(m, s)
}

/** Таймер записи: `м:сс,д` — минуты, секунды и десятые доли секунды. */
internal fun formatRecordingPreciseTimer(ms: Long): String {
    // Negative input shows 0:00,0. For example, 83456 ms gives 1 minute, 23 seconds and 4 tenths,
    // so 1:23,4.
    val clamped = ms.coerceAtLeast(0L)
    val minutes = clamped / 60_000L
    val seconds = (clamped / 1000L) % 60L
    val tenths = (clamped % 1000L) / 100L
    return "%d:%02d,%d".format(minutes, seconds, tenths)
}

/** Токены с запятой и до двух знаков: `26,39`, `100`, `26,4`. */
internal fun formatTokensRu(value: Double): String {
    // NaN, infinities, zero and negatives all become 0, which also keeps roundToInt from throwing
    // on NaN.
    val v = if (value.isFinite() && value > 0) value else 0.0
    // Rounds to whole hundredths first: 26.386 becomes 2639 and prints 26,39. roundToInt clamps to
    // the Int range, so the largest output is 21474836,47.
    val cents = (v * 100.0).roundToInt()
    val whole = cents / 100
    val frac = cents % 100
    return when {
        // A trailing zero in the hundredths is dropped: 2640 prints 26,4, and 10000 prints 100.
        frac == 0 -> "$whole"
        frac % 10 == 0 -> "$whole,${frac / 10}"
        else -> "$whole,%02d".format(frac)
    }
}
