/*
 * Builds the feed track-list request address from the given limit and optional search text,
 * then hands it to the repository's executeTracksRequest, whose result becomes the function's
 * result.
 */
package app.valbefen.music.data

import okhttp3.HttpUrl.Companion.toHttpUrl

internal fun fetchFeedTracks(
    repository: MusicRepository,
    limit: Int,
    query: String,
): List<Track> {
    val url = "${MusicRepository.API_BASE}/v1/tracks".toHttpUrl().newBuilder()
        .addQueryParameter("limit", limit.toString())
        .apply {
            // Trimmed search text is sent only if something remains: "  jazz " becomes q=jazz,
            // while a blank or empty query sends only limit.
            val q = query.trim()
            if (q.isNotEmpty()) addQueryParameter("q", q)
        }
        .build()
        .toString()
    return repository.executeTracksRequest(url)
}
