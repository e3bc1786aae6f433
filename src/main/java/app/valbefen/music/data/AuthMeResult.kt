/*
 * Carries the result of an authentication check, with the user's profile and token figures.
 */
package app.valbefen.music.data

/**
 * Only authenticated is required; both token figures default to null, and networkError is a
 * separate flag.
 */
data class AuthMeResult(
    val authenticated: Boolean,
    val userId: String = "",
    val email: String = "",
    val displayName: String = "",
    val tokensBalance: Double? = null,
    val trackCostTokens: Double? = null,
    val networkError: Boolean = false
)
