/*
 * Keeps the app's local state in one private SharedPreferences file: a generated client id, the
 * theme flag, the signed-in session with its token balance, the last used email, and a JSON cache
 * of liked tracks. saveSession and loadSession pair up through the auth keys, while
 * saveTokensBalance and updateDisplayName change single fields of an existing session.
 * clearSession drops the session fields and the liked cache but keeps the client id, theme and
 * last email. Every write uses apply(), which updates memory at once and writes to disk in the
 * background.
 */
package app.valbefen.music.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class FavoritesStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reuses the stored id only if it is non-blank and at least 8 characters long. Anything
     * shorter, such as a stored "abc", is replaced by a new 32-character hex string from a random
     * UUID with its dashes removed, and that string is written back so later calls return it.
     */
    fun getOrCreateUserId(): String {
        val current = prefs.getString(KEY_USER_ID, null)
        if (!current.isNullOrBlank() && current.length >= 8) return current

        val generated = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_USER_ID, generated).apply()
        return generated
    }

    /**
     * Defaults to dark when the flag was never saved.
     */
    fun isDarkTheme(): Boolean {
        return prefs.getBoolean(KEY_DARK_THEME, true)
    }

    fun setDarkTheme(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_DARK_THEME, enabled).apply()
    }

    /**
     * Returns null unless token, user id and email are all non-blank. The balance prefers the
     * decimal string key and clamps negatives, so "-3.5" reads as 0.0. A missing or unparsable
     * string falls back to the integer key, and runCatching yields 100.0 if that key holds a
     * non-integer value.
     */
    fun loadSession(): SavedAuthSession? {
        val token = prefs.getString(KEY_AUTH_TOKEN, null).orEmpty()
        val userId = prefs.getString(KEY_AUTH_USER_ID, null).orEmpty()
        val email = prefs.getString(KEY_AUTH_EMAIL, null).orEmpty()
        if (token.isBlank() || userId.isBlank() || email.isBlank()) return null

        val displayName = prefs.getString(KEY_AUTH_DISPLAY_NAME, null).orEmpty().ifBlank {
            defaultNameFromEmail(email)
        }
        // Fall back to the older integer balance key when no decimal value is stored.
        val tokensBalance = prefs.getString(KEY_TOKENS_BALANCE_DEC, null)
            ?.toDoubleOrNull()
            ?.coerceAtLeast(0.0)
            ?: runCatching { prefs.getInt(KEY_TOKENS_BALANCE, 100).toDouble() }.getOrDefault(100.0)
                .coerceAtLeast(0.0)

        return SavedAuthSession(
            token = token,
            userId = userId,
            email = email,
            displayName = displayName,
            tokensBalance = tokensBalance
        )
    }

    /**
     * Overwrites all session fields at once: a blank display name is replaced by one derived from
     * the email, and a negative balance is stored as 0.0. Only the decimal balance key is written,
     * and the email is also recorded as the last email.
     */
    fun saveSession(
        token: String,
        userId: String,
        email: String,
        displayName: String = "",
        tokensBalance: Double = 100.0
    ) {
        val safeName = displayName.trim().ifBlank { defaultNameFromEmail(email) }
        prefs.edit()
            .putString(KEY_AUTH_TOKEN, token)
            .putString(KEY_AUTH_USER_ID, userId)
            .putString(KEY_AUTH_EMAIL, email)
            .putString(KEY_AUTH_DISPLAY_NAME, safeName)
            .putString(KEY_TOKENS_BALANCE_DEC, tokensBalance.coerceAtLeast(0.0).toString())
            .putString(KEY_LAST_EMAIL, email)
            .apply()
    }

    /**
     * Blank or whitespace-only names are ignored, so this method never clears an existing name.
     */
    fun updateDisplayName(displayName: String) {
        val safe = displayName.trim()
        if (safe.isBlank()) return
        prefs.edit().putString(KEY_AUTH_DISPLAY_NAME, safe).apply()
    }

    fun saveTokensBalance(balance: Double) {
        prefs.edit().putString(KEY_TOKENS_BALANCE_DEC, balance.coerceAtLeast(0.0).toString()).apply()
    }

    /**
     * Both balance keys are removed, so no earlier integer value remains for loadSession's
     * fallback.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_AUTH_USER_ID)
            .remove(KEY_AUTH_EMAIL)
            .remove(KEY_AUTH_DISPLAY_NAME)
            .remove(KEY_TOKENS_BALANCE)
            .remove(KEY_TOKENS_BALANCE_DEC)
            .remove(KEY_LIKED_CACHE)
            .apply()
    }

    fun loadLastEmail(): String {
        return prefs.getString(KEY_LAST_EMAIL, "") ?: ""
    }

    /**
     * Entries that are not objects, or that lack an id or title, are skipped. isLiked is always
     * true because it is not stored, and a blank artworkUrl becomes null. Any exception while
     * parsing, such as from malformed JSON, yields an empty list rather than a partial one.
     */
    fun loadLikedCache(): List<Track> {
        val json = prefs.getString(KEY_LIKED_CACHE, null) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    val id = obj.optString("id")
                    val title = obj.optString("title")
                    if (id.isBlank() || title.isBlank()) continue
                    add(
                        Track(
                            id = id,
                            title = title,
                            artist = obj.optString("artist", ""),
                            ownerId = obj.optString("ownerId", ""),
                            isOwner = obj.optBoolean("isOwner", false),
                            prompt = obj.optString("prompt", ""),
                            lyrics = obj.optString("lyrics", ""),
                            instrumental = obj.optBoolean("instrumental", false),
                            genre = obj.optString("genre", ""),
                            artworkUrl = obj.optString("artworkUrl").takeIf { it.isNotBlank() },
                            streamUrl = obj.optString("streamUrl", ""),
                            durationSec = obj.optInt("durationSec", 0),
                            likesCount = obj.optInt("likesCount", 0),
                            isLiked = true,
                            isPublished = obj.optBoolean("isPublished", true),
                            createdAt = obj.optLong("createdAt", 0),
                            publishedAt = obj.optLong("publishedAt", 0)
                        )
                    )
                }
            }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * Replaces the whole cache with the given list. A null artworkUrl is written as an empty
     * string, which loadLikedCache turns back into null. An empty list stores "[]", which loads as
     * an empty list.
     */
    fun saveLikedCache(tracks: List<Track>) {
        val arr = JSONArray()
        tracks.forEach { track ->
            arr.put(
                JSONObject().apply {
                    put("id", track.id)
                    put("title", track.title)
                    put("artist", track.artist)
                    put("ownerId", track.ownerId)
                    put("isOwner", track.isOwner)
                    put("prompt", track.prompt)
                    put("lyrics", track.lyrics)
                    put("instrumental", track.instrumental)
                    put("genre", track.genre)
                    put("artworkUrl", track.artworkUrl ?: "")
                    put("streamUrl", track.streamUrl)
                    put("durationSec", track.durationSec)
                    put("likesCount", track.likesCount)
                    put("isPublished", track.isPublished)
                    put("createdAt", track.createdAt)
                    put("publishedAt", track.publishedAt)
                }
            )
        }
        prefs.edit().putString(KEY_LIKED_CACHE, arr.toString()).apply()
    }

    private fun defaultNameFromEmail(email: String): String {
        val raw = email.substringBefore("@")
        val cleaned = raw.replace(Regex("[._-]+"), " ").trim()
        if (cleaned.isBlank()) return "Valbefen"
        return cleaned.replaceFirstChar { it.uppercaseChar() }
    }

    companion object {
        private const val PREFS_NAME = "valbefen_prefs"
        private const val KEY_USER_ID = "client_user_id"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_AUTH_USER_ID = "auth_user_id"
        private const val KEY_AUTH_EMAIL = "auth_email"
        private const val KEY_AUTH_DISPLAY_NAME = "auth_display_name"
        private const val KEY_TOKENS_BALANCE = "auth_tokens_balance"
        private const val KEY_TOKENS_BALANCE_DEC = "auth_tokens_balance_decimal"
        private const val KEY_LAST_EMAIL = "auth_last_email"
        private const val KEY_LIKED_CACHE = "liked_v3_json"
        private const val KEY_DARK_THEME = "dark_theme"
    }
}
