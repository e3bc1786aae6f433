/*
 * Carries a code-verification outcome flagged by ok, with account, token balance, pricing, attempt
 * and retry fields; any field not passed keeps its default.
 */
package app.valbefen.music.data

data class VerifyCodeResult(
    val ok: Boolean,
    val token: String = "",
    val userId: String = "",
    val email: String = "",
    val displayName: String = "",
    val tokensBalance: Double = 100.0,
    val trackCostTokens: Double = 9.5,
    val attemptsLeft: Int? = null,
    val retryAfterSec: Int = 0,
    val code: String = "",
    val error: String = "",
)
