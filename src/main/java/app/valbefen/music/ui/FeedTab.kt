/*
 * The feed tab: a search field over the published tracks, then the list under pull-to-refresh.
 * Typing searches after a short pause and the keyboard's search action searches at once. The list
 * shows a section header and one FeedTrackRow per track, keyed by track id, and gives playback
 * state only to the row whose track id matches currentTrackId. Every other row is shown idle with
 * zero position and duration, so one set of playback values serves the whole list. A load or
 * search failure shows feedError above the list.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.valbefen.music.data.Track
import app.valbefen.music.theme.LocalValbefenColors

@Composable
internal fun FeedTab(state: ValbefenUiState, viewModel: ValbefenViewModel) {
    val colors = LocalValbefenColors.current
    val focusManager = LocalFocusManager.current
    Column(modifier = Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = state.query,
            onValueChange = viewModel::onQueryChanged,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .semantics { contentDescription = "Поиск треков" },
            placeholder = { Text("Название, жанр или описание") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                focusManager.clearFocus()
                viewModel.submitSearch()
            }),
        )
        state.feedError?.let { error ->
            Text(
                text = error,
                color = colors.error,
                fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 4.dp),
            )
        }
        TracksPullToRefreshBox(state = state, onRefresh = viewModel::refreshAll) {
            FeedList(
                sectionTitle = if (state.query.isBlank()) "Популярное" else "Результаты поиска",
                tracks = state.feedTracks,
                isLoading = state.isFeedLoading,
                currentTrackId = state.currentTrackId,
                isPlaying = state.isPlaying,
                isBuffering = state.isBuffering,
                playbackPositionMs = state.playbackPositionMs,
                playbackDurationMs = state.playbackDurationMs,
                // Playing or stopping a track clears keyboard focus first.
                onTogglePlayStop = { track ->
                    focusManager.clearFocus()
                    viewModel.onTogglePlayStop(track)
                },
                onSeekTo = viewModel::seekTo,
                onToggleLike = viewModel::toggleLike,
            )
        }
    }
}

/**
 * Renders the feed rows and gives playback state only to the row whose track
 * id matches currentTrackId. Every other row is shown idle with zero position and duration, so one
 * set of playback values serves the whole list.
 */
@Composable
private fun FeedList(
    sectionTitle: String,
    tracks: List<Track>,
    isLoading: Boolean,
    currentTrackId: String?,
    isPlaying: Boolean,
    isBuffering: Boolean,
    playbackPositionMs: Long,
    playbackDurationMs: Long,
    onTogglePlayStop: (Track) -> Unit,
    onSeekTo: (Long) -> Unit,
    onToggleLike: (Track) -> Unit
) {
    val colors = LocalValbefenColors.current
    if (tracks.isEmpty()) {
        // A Box alone would not scroll, so the empty state sits in a list to keep pull-to-refresh.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            item {
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    if (isLoading) {
                        CircularProgressIndicator(color = colors.primary)
                    } else {
                        Text("Треков не найдено", color = colors.textSecondary)
                    }
                }
            }
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(contentType = "header") {
            SectionDotHeader(sectionTitle)
        }
        // Each row is keyed by its track id and has the null content type.
        items(
            count = tracks.size,
            key = ItemKeySelector({ track -> track.id }, tracks),
            contentType = ItemContentTypeSelector(NullItemKey, tracks)
        ) { index ->
            val track = tracks[index]
            val isCurrent = track.id == currentTrackId
            // Buffering shows only while not playing. For example, a current track with both
            // isBuffering and isPlaying true renders as playing, not buffering.
            FeedTrackRow(
                track = track,
                isCurrent = isCurrent,
                isTrackPlaying = isCurrent && isPlaying,
                isTrackBuffering = isCurrent && isBuffering && !isPlaying,
                positionMs = if (isCurrent) playbackPositionMs else 0L,
                durationMs = if (isCurrent) playbackDurationMs else 0L,
                onPlayStop = TogglePlayStopAction(onTogglePlayStop, track),
                onSeekTo = onSeekTo,
                onToggleLike = ToggleLikeAction(onToggleLike, track)
            )
        }
    }
}
