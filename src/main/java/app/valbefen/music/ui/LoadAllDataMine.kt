/*
 * Fetches MyTracksResult through the model's repository, returning null when the call throws.
 */
package app.valbefen.music.ui

import app.valbefen.music.data.MyTracksResult

suspend fun loadAllDataMine(model: ValbefenViewModel): MyTracksResult? {
    return runCatching { model.repository.fetchMyTracks() }.getOrNull()
}
