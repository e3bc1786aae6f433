/*
 * Maps a list index to the content type computed for the track there; an out-of-range index
 * throws.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

internal class ItemContentTypeSelector(
    private val contentType: (Track) -> Any?,
    private val items: List<Track>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
