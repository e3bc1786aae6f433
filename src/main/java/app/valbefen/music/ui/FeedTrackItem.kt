/*
 * Renders the feed row at a given list index and gives playback state only to the row whose track
 * id matches currentTrackId. Every other row is shown idle with zero position and duration, so one
 * set of playback values serves the whole list.
 */
package app.valbefen.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.valbefen.music.data.Track

private class FeedTrackItem(
    private val items: List<Track>,
    private val currentTrackId: String,
    private val isPlaying: Boolean,
    private val isBuffering: Boolean,
    private val playbackPositionMs: Long,
    private val playbackDurationMs: Long,
    private val onTogglePlayStop: (Track) -> Unit,
    private val onSeekTo: (Long) -> Unit,
    private val onToggleLike: (Track) -> Unit
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        val track = items[index]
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
            onPlayStop = { onTogglePlayStop(track) },
            onSeekTo = onSeekTo,
            onToggleLike = { onToggleLike(track) }
        )
    }
}
