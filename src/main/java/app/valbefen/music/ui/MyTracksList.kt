/*
 * The my-tracks list: the created tracks under their header, each with a publish switch and a
 * swipe-left-to-delete card, the running generation job with its elapsed time, then the tracks
 * liked from the feed under theirs. With nothing to show it offers to create a track. Rows get the
 * playback state only when their track is the current one.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.data.GenerationJob
import app.valbefen.music.data.Track
import app.valbefen.music.theme.LocalValbefenColors
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

/**
 * Builds the whole screen as one lazy column from ValbefenUiState in a fixed order: the
 * placeholder, the created header, the job card, the own tracks and then the liked section. Each
 * own track is wrapped in SwipeToDeleteCard, with the publish toggle passed as the footer of its
 * StateTrackRow. Liked tracks get a bare StateTrackRow. A track listed in busyTrackIds loses both
 * its swipe and its publish toggle. SwipeToDeleteCard and swipeToDeleteGesture share offsetX,
 * widthPx and snapJob: the gesture writes the offset and the card draws from it. A finished swipe
 * only calls onRequestDelete, and the caller decides what happens next.
 */
@Composable
internal fun MyTracksList(
    state: ValbefenUiState,
    onCreate: () -> Unit,
    onPlayStop: (Track) -> Unit,
    onSeekTo: (Long) -> Unit,
    onToggleLike: (Track) -> Unit,
    onTogglePublished: (Track, Boolean) -> Unit,
    onRequestDelete: (Track) -> Unit,
) {
    val colors = LocalValbefenColors.current
    val job = state.activeJob
    // All three sources must be absent for the placeholder to show, so a running job alone is
    // enough to replace it with the created section.
    val isEmpty = state.myTracks.isEmpty() && state.likedTracks.isEmpty() && job == null
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (isEmpty) {
            item {
                // fillParentMaxSize gives this single item the whole viewport, so the
                // placeholder's centred arrangement centres it on screen rather than at the top.
                MyTracksEmptyState(isLoading = state.isMyTracksLoading, onCreate = onCreate, modifier = Modifier.fillParentMaxSize())
            }
        }
        // The header also appears when there is a job but no created tracks yet, so the job card
        // always sits under a heading.
        if (state.myTracks.isNotEmpty() || job != null) {
            item(key = "created_header") { CreatedTracksHeaderItem() }
        }
        if (job != null) {
            // The key includes the job id, so a new job gets a fresh item instead of taking over
            // the slot of the previous one.
            item(key = "job_${job.id}") { ActiveJobCard(job = job, elapsedSec = state.jobElapsedSec) }
        }
        // Keys carry the section, because a liked own track sits in both lists.
        items(state.myTracks, key = { "mine_${it.id}" }) { track ->
            val busy = track.id in state.busyTrackIds
            // The card reads enabled through rememberUpdatedState, so a track that turns busy
            // mid-gesture stops the swipe without the gesture restarting.
            SwipeToDeleteCard(enabled = !busy, onDelete = { onRequestDelete(track) }) {
                // The publish row goes in the footer slot, so it is drawn inside the card and
                // slides together with the track row.
                StateTrackRow(state, track, onPlayStop, onSeekTo, onToggleLike) {
                    // toggleable on the whole row makes the label and the switch one tap target
                    // with Switch semantics, and it passes the inverse of isPublished to
                    // onTogglePublished.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp)
                            .toggleable(
                                value = track.isPublished,
                                enabled = !busy,
                                role = Role.Switch,
                                onValueChange = { onTogglePublished(track, it) },
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the label take all the width left over, which pushes the
                        // switch to the end of the row.
                        Text(
                            text = if (track.isPublished) "Опубликован в ленте" else "Опубликовать в ленте",
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // The null callback makes the switch display-only, so taps reach the row's
                        // toggleable instead of being consumed here.
                        Switch(checked = track.isPublished, onCheckedChange = null, enabled = !busy)
                    }
                }
            }
        }
        if (state.likedTracks.isNotEmpty()) {
            // Both the liked header and its items depend on the same check, so an empty liked list
            // leaves no orphan header.
            item(key = "liked_header") { LikedTracksHeaderItem() }
            items(state.likedTracks, key = { "liked_${it.id}" }) { track ->
                StateTrackRow(state, track, onPlayStop, onSeekTo, onToggleLike)
            }
        }
    }
}

/** FeedTrackRow with the playback state of the current track only. */
@Composable
private fun StateTrackRow(
    state: ValbefenUiState,
    track: Track,
    onPlayStop: (Track) -> Unit,
    onSeekTo: (Long) -> Unit,
    onToggleLike: (Track) -> Unit,
    footer: @Composable () -> Unit = {},
) {
    // Every playback value is gated on isCurrent, so a row that is not current gets 0 position and
    // 0 duration even while another track plays. Buffering shows only when the track is not also
    // playing, so a current track that reports both is drawn as playing.
    val isCurrent = track.id == state.currentTrackId
    FeedTrackRow(
        track = track,
        isCurrent = isCurrent,
        isTrackPlaying = isCurrent && state.isPlaying,
        isTrackBuffering = isCurrent && state.isBuffering && !state.isPlaying,
        positionMs = if (isCurrent) state.playbackPositionMs else 0L,
        durationMs = if (isCurrent) state.playbackDurationMs else 0L,
        onPlayStop = TogglePlayStopAction(onPlayStop, track),
        onSeekTo = onSeekTo,
        onToggleLike = ToggleLikeAction(onToggleLike, track),
        footer = footer,
    )
}

/**
 * A card that slides left under the finger over a red delete backing. A release past 40% of the
 * width asks for the delete, and the card springs back either way.
 */
@Composable
private fun SwipeToDeleteCard(enabled: Boolean, onDelete: () -> Unit, content: @Composable () -> Unit) {
    val colors = LocalValbefenColors.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // pointerInput(Unit) never restarts, so the gesture reads the latest enabled flag and delete
    // callback through these State holders and not through captured values.
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnDelete = rememberUpdatedState(onDelete)
    // This is the card's horizontal shift in pixels. It is 0 at rest and negative while the card
    // is slid left.
    val offsetX = remember { mutableFloatStateOf(0f) }
    // This holds the animation Job across recompositions, and it is passed to the gesture together
    // with scope.
    val snapJob = remember { mutableStateOf<Job?>(null) }
    // The width is measured by onSizeChanged and read by the gesture for the trigger fraction. For
    // example, a 1000 px card must be released past 400 px to the left. The value stays 0 until
    // the first layout.
    val widthPx = remember { mutableFloatStateOf(0f) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .onSizeChanged { widthPx.floatValue = it.width.toFloat() }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    swipeToDeleteGesture(
                        triggerFraction = 0.4f,
                        haptic = haptic,
                        scope = scope,
                        currentEnabled = currentEnabled,
                        offsetX = offsetX,
                        snapJob = snapJob,
                        widthPx = widthPx,
                        currentOnDelete = currentOnDelete,
                    )
                }
            },
    ) {
        // The backing is composed only while the card is shifted left, so nothing is drawn behind
        // a resting card.
        if (offsetX.floatValue < 0f) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.errorSoft)
                    .padding(end = 20.dp),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Icon(Icons.Rounded.Delete, contentDescription = null, tint = colors.error)
            }
        }
        // The lambda form of offset reads offsetX at placement, so drag updates move the card
        // without recomposing its content. A value of -120.6 px is placed at -121.
        Box(Modifier.offset { IntOffset(offsetX.floatValue.roundToInt(), 0) }) {
            content()
        }
    }
}

/** The running generation: a spinner, its title or prompt, the stage and the elapsed m:ss. */
@Composable
private fun ActiveJobCard(job: GenerationJob, elapsedSec: Int) {
    val colors = LocalValbefenColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.primaryTint)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = colors.primary, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // A blank title falls back to the prompt, and if the prompt is blank too, the generic
            // label is shown.
            Text(
                text = job.title.ifBlank { job.prompt }.ifBlank { "Новый трек" },
                color = colors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Text(text = "Создаётся · ${job.stage}", color = colors.textSecondary, fontSize = 12.5.sp)
        }
        // The seconds are converted to milliseconds for the formatter, so 75 becomes 75000.
        Text(text = formatVoiceShortDuration(elapsedSec * 1000L), color = colors.primaryText, fontSize = 13.sp)
    }
}

@Composable
private fun MyTracksEmptyState(isLoading: Boolean, onCreate: () -> Unit, modifier: Modifier) {
    val colors = LocalValbefenColors.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // While loading, only the spinner is shown and the create button is absent.
        if (isLoading) {
            CircularProgressIndicator(color = colors.primary)
        } else {
            Text("Здесь будут ваши треки", color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text("Созданные и понравившиеся треки появятся здесь", color = colors.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(14.dp))
            Button(onClick = onCreate) { Text("Создать трек") }
        }
    }
}
