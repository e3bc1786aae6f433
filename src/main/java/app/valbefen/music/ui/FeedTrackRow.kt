/*
 * Draws one track as a compact card: a play/stop button (a spinner while the track buffers), the
 * title, the artist with the duration, and a like toggle with its count. The current track also
 * gets a seek bar; a press or a horizontal drag on it scrubs, and the release seeks through
 * awaitScrubGesture. The feed and the my-tracks list both use it.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.data.Track
import app.valbefen.music.theme.LocalValbefenColors

/**
 * isCurrent turns the button into a stop button and shows the seek bar; isTrackBuffering puts a
 * spinner in the button. positionMs and durationMs matter only for the current track.
 */
@Composable
internal fun FeedTrackRow(
    track: Track,
    isCurrent: Boolean,
    isTrackPlaying: Boolean,
    isTrackBuffering: Boolean,
    positionMs: Long,
    durationMs: Long,
    onPlayStop: () -> Unit,
    onSeekTo: (Long) -> Unit,
    onToggleLike: () -> Unit,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit = {},
) {
    val colors = LocalValbefenColors.current
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = colors.surface,
        border = BorderStroke(1.dp, if (isCurrent) colors.primaryBorder else colors.border),
    ) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FilledIconButton(
                    onClick = onPlayStop,
                    modifier = Modifier
                        .size(40.dp)
                        .semantics { contentDescription = if (isCurrent) "Стоп" else "Играть" },
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = if (isTrackPlaying) colors.primary else colors.primarySoft,
                        contentColor = if (isTrackPlaying) Color.White else colors.primaryText,
                    ),
                ) {
                    if (isTrackBuffering) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = colors.primaryText,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = if (isCurrent) Icons.Rounded.Stop else Icons.Rounded.PlayArrow,
                            contentDescription = null,
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = track.title,
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    val duration = track.formattedDuration
                    Text(
                        text = if (duration.isEmpty()) track.artist else "${track.artist} · $duration",
                        color = colors.textSecondary,
                        fontSize = 12.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .toggleable(value = track.isLiked, role = Role.Checkbox, onValueChange = { onToggleLike() })
                        .semantics { contentDescription = "Нравится" }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (track.isLiked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = null,
                        tint = if (track.isLiked) colors.error else colors.textSecondary,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(text = track.likesCount.toString(), color = colors.textSecondary, fontSize = 13.sp)
                }
            }
            if (isCurrent) {
                TrackSeekBar(
                    positionMs = positionMs,
                    // Until the player knows the length, the track's own duration stands in.
                    durationMs = if (durationMs > 0L) durationMs else track.durationSec * 1000L,
                    onSeekTo = onSeekTo,
                )
            }
            footer()
        }
    }
}

/** Position, a thin bar that scrubs, and the length; the bar follows the finger while scrubbing. */
@Composable
private fun TrackSeekBar(positionMs: Long, durationMs: Long, onSeekTo: (Long) -> Unit) {
    val colors = LocalValbefenColors.current
    val isScrubbing = remember { mutableStateOf(false) }
    val scrubFraction = remember { mutableStateOf(0f) }
    val currentOnSeekTo by rememberUpdatedState(onSeekTo)
    // The gesture reads the newest length, so a length that arrives mid-scrub doesn't restart it.
    val currentDurationMs by rememberUpdatedState(durationMs)
    val fraction = when {
        isScrubbing.value -> scrubFraction.value
        durationMs > 0L -> (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
        else -> 0f
    }
    val shownMs = if (isScrubbing.value) (scrubFraction.value * durationMs).toLong() else positionMs
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(formatVoiceShortDuration(shownMs), color = colors.textFaint, fontSize = 11.sp)
        Box(
            modifier = Modifier
                .weight(1f)
                .height(20.dp)
                .pointerInput(Unit) {
                    awaitEachGesture {
                        awaitScrubGesture(
                            effectiveDurationMs = currentDurationMs,
                            onSeekTo = { currentOnSeekTo(it) },
                            touchSlop = viewConfiguration.touchSlop,
                            isScrubbing = isScrubbing,
                            scrubFraction = scrubFraction,
                        )
                    }
                },
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(3.dp).clip(CircleShape).background(colors.border))
            Box(Modifier.fillMaxWidth(fraction).height(3.dp).clip(CircleShape).background(colors.primary))
        }
        Text(formatVoiceShortDuration(durationMs), color = colors.textFaint, fontSize = 11.sp)
    }
}
