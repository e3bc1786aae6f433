/*
 * Pairs a polled job with an optional updated token balance and track cost.
 */
package app.valbefen.music.data

data class JobPollResult(
    val job: GenerationJob,
    val tokensBalance: Double?,
    val trackCostTokens: Double?
)
