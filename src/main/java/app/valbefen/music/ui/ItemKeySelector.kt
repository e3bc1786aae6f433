/*
 * Maps a list index to the key computed for the track there; an out-of-range index throws.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

internal class ItemKeySelector(
    private val key: (Track) -> String,
    private val items: List<Track>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
