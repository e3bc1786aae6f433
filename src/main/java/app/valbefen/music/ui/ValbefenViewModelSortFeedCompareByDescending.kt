/*
 * Orders tracks by likesCount descending, so a track with 10 likes sorts before one with 3.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

class ValbefenViewModelSortFeedCompareByDescending : Comparator<Track> {
    override fun compare(first: Track, second: Track): Int {
        return compareValues(second.likesCount, first.likesCount)
    }
}
