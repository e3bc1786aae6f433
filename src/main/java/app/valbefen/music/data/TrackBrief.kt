/*
 * Summarizes a track's request fields; unless given, state starts as pending and cost as 9.5
 * tokens.
 */
package app.valbefen.music.data

data class TrackBrief(
    val id: String,
    val title: String,
    val genre: String = "",
    val prompt: String = "",
    val lyrics: String = "",
    val instrumental: Boolean = false,
    val costTokens: Double = 9.5,
    val state: String = "pending"
)
