/*
 * Fetches liked tracks through the model's repository, returning null when the call throws.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.Track

suspend fun loadAllDataLiked(model: ValbefenViewModel): List<Track>? {
    return runCatching { model.repository.fetchLikedTracks() }.getOrNull()
}
