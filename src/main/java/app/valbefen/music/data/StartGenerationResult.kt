/*
 * Reports a generation start: ok flag, optional job and token figures, empty-default code and
 * error.
 */
package app.valbefen.music.data

data class StartGenerationResult(
    val ok: Boolean,
    val job: GenerationJob? = null,
    val tokensBalance: Double? = null,
    val trackCostTokens: Double? = null,
    val code: String = "",
    val error: String = ""
)
