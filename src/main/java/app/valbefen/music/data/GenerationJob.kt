/*
 * Holds a generation job's id, status, stage, request details, token cost, refund flag, error and
 * optional resulting track.
 */
package app.valbefen.music.data

data class GenerationJob(
    val id: String,
    val status: String,
    val stage: String,
    val prompt: String = "",
    val title: String = "",
    val instrumental: Boolean = false,
    val costTokens: Double = 9.5,
    val refunded: Boolean = false,
    val createdAt: Long = 0L,
    val error: String? = null,
    val track: Track? = null
)
