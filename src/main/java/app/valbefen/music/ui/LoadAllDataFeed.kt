/*
 * Fetches feed tracks for the current query, keeping any thrown failure inside the returned
 * Result.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

suspend fun loadAllDataFeed(model: ValbefenViewModel, currentQuery: String): Result<List<Track>> {
    return runCatching { model.repository.fetchFeedTracks(currentQuery) }
}
