/*
 * Supplies the body of a pull-to-refresh box: the user's track list, with each list action routed
 * to a callback passed in at construction. Playing or stopping a track clears keyboard focus
 * first. A delete request deletes nothing here; it only writes the track into
 * deleteConfirmTrackState for whoever observes that state.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

import app.valbefen.music.data.Track

private class PullToRefreshTracksContent(
    private val state: ValbefenUiState,
    private val onSelectTab: (HomeTab) -> Unit,
    private val focusManager: FocusManager,
    private val onTogglePlayStop: (Track) -> Unit,
    private val onSeekTo: (Long) -> Unit,
    private val onToggleLike: (Track) -> Unit,
    private val onSetTrackPublished: (Track, Boolean) -> Unit,
    private val deleteConfirmTrackState: MutableState<Track?>
) : @Composable (BoxScope.() -> Unit) {
    @Composable
    override fun BoxScope.invoke() {
        // The create action ignores its input and always switches to HomeTab.CREATE.
        MyTracksList(
            state = state,
            onCreate = { onSelectTab(HomeTab.CREATE) },
            onPlayStop = { track ->
                focusManager.clearFocus()
                onTogglePlayStop(track)
            },
            onSeekTo = onSeekTo,
            onToggleLike = onToggleLike,
            onTogglePublished = onSetTrackPublished,
            onRequestDelete = { track -> deleteConfirmTrackState.value = track }
        )
    }
}
