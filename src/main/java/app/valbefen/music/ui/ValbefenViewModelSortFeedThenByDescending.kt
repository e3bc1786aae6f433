/*
 * Wraps another comparator and breaks its ties by time, newest first.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

class ValbefenViewModelSortFeedThenByDescending(private val comparator: Comparator<Track>) : Comparator<Track> {
    override fun compare(first: Track, second: Track): Int {
        val compare = comparator.compare(first, second)
        // Any nonzero result from the wrapped comparator wins, so time only decides ties.
        if (compare != 0) return compare
        // Newest first: publish time, falling back to creation time when unpublished
        val secondTime = if (second.publishedAt > 0L) second.publishedAt else second.createdAt
        val firstTime = if (first.publishedAt > 0L) first.publishedAt else first.createdAt
        // Passing second before first reverses the order: times 200 and 100 put the 200 track
        // first, and equal times give 0.
        return compareValues(secondTime, firstTime)
    }
}
