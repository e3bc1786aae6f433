/*
 * The my-tracks tab: the user's track list under pull-to-refresh, with each list action routed to
 * the view model. Playing or stopping a track clears keyboard focus
 * first. A delete request deletes nothing here; it only writes the track into
 * deleteConfirmTrackState for whoever observes that state.
 * The confirmation dialog that state opens calls deleteTrack. Also holds the pull-to-refresh box
 * that the feed tab shares.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import app.valbefen.music.data.Track
import app.valbefen.music.theme.LocalValbefenColors

@Composable
internal fun MyTracksTab(state: ValbefenUiState, viewModel: ValbefenViewModel) {
    val colors = LocalValbefenColors.current
    val focusManager = LocalFocusManager.current
    val deleteConfirmTrackState = remember { mutableStateOf<Track?>(null) }
    TracksPullToRefreshBox(state = state, onRefresh = viewModel::refreshAll) {
        // The create action always switches to HomeTab.CREATE.
        MyTracksList(
            state = state,
            onCreate = { viewModel.selectTab(HomeTab.CREATE) },
            onPlayStop = { track ->
                focusManager.clearFocus()
                viewModel.onTogglePlayStop(track)
            },
            onSeekTo = viewModel::seekTo,
            onToggleLike = viewModel::toggleLike,
            onTogglePublished = viewModel::setTrackPublished,
            onRequestDelete = { track -> deleteConfirmTrackState.value = track }
        )
    }
    deleteConfirmTrackState.value?.let { track ->
        AlertDialog(
            onDismissRequest = { deleteConfirmTrackState.value = null },
            title = { Text("Удалить трек?") },
            text = { Text("«${track.title}» исчезнет из ваших треков и из ленты. Это нельзя отменить.") },
            confirmButton = {
                TextButton(onClick = {
                    deleteConfirmTrackState.value = null
                    viewModel.deleteTrack(track)
                }) { Text("Удалить", color = colors.error) }
            },
            dismissButton = {
                TextButton(onClick = { deleteConfirmTrackState.value = null }) { Text("Отмена") }
            },
        )
    }
}

/**
 * Wraps a track list in pull-to-refresh, its spinner pinned to the top centre of the
 * enclosing box and tinted from the theme colors. The spinner spins while the UI state's
 * isRefreshing flag is set, and the pull state drives its position during a drag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TracksPullToRefreshBox(
    state: ValbefenUiState,
    onRefresh: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val colors = LocalValbefenColors.current
    val pullState = rememberPullToRefreshState()
    PullToRefreshBox(
        isRefreshing = state.isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
        state = pullState,
        indicator = {
            // Modifier.align works only because the indicator runs with BoxScope as its receiver.
            PullToRefreshDefaults.Indicator(
                state = pullState,
                isRefreshing = state.isRefreshing,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = colors.surfaceElevated,
                color = colors.primary
            )
        },
        content = content,
    )
}
