/*
 * Binds one track to the like callback; invoking it forwards that track.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

internal class ToggleLikeAction(
    private val onToggleLike: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        onToggleLike(track)
    }
}
