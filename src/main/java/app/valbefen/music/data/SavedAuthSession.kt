/*
 * Holds the stored token, user id, email, display name and token balance.
 */
package app.valbefen.music.data

data class SavedAuthSession(
    val token: String,
    val userId: String,
    val email: String,
    val displayName: String,
    val tokensBalance: Double,
)
