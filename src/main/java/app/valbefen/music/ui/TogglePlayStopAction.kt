/*
 * Binds one track to the play/stop callback as a zero-argument action that passes that track.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

internal class TogglePlayStopAction(
    private val onTogglePlayStop: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        onTogglePlayStop(track)
    }
}
