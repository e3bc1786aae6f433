/*
 * Carries the result of confirming a brief, with an optional generation job, status message and
 * token figures.
 */
package app.valbefen.music.data

/**
 * Only ok is required; job and statusMessage default to null, and code and error to empty strings.
 */
data class BriefConfirmResponse(
    val ok: Boolean,
    val job: GenerationJob? = null,
    val statusMessage: ChatMessage? = null,
    val tokensBalance: Double? = null,
    val trackCostTokens: Double? = null,
    val code: String = "",
    val error: String = ""
)
