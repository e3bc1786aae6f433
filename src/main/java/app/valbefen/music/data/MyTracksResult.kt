/*
 * Bundles the track list with active jobs and optional, nullable token figures.
 */
package app.valbefen.music.data

data class MyTracksResult(
    val tracks: List<Track>,
    val activeJobs: List<GenerationJob>,
    val tokensBalance: Double?,
    val trackCostTokens: Double?,
)
