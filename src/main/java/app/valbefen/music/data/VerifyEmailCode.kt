/*
 * Posts the email, trimmed and lowercased, together with the trimmed code, and maps the reply into
 * a VerifyCodeResult instead of throwing. A failure result carries attempts left, retry delay and
 * the server's error. A success result carries the token and user fields.
 */
package app.valbefen.music.data

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal fun verifyEmailCode(
    repository: MusicRepository,
    email: String,
    code: String,
): VerifyCodeResult {
    val body = JSONObject()
        .put("email", email.trim().lowercase())
        .put("code", code.trim())
    val request = repository.baseRequest("${MusicRepository.API_BASE}/v1/auth/verify-code")
        .post(body.toString().toRequestBody(repository.jsonMediaType))
        .build()
    return repository.client.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        // A non-2xx status or a missing or false ok flag both count as failure. attemptsLeft stays
        // null unless the key exists, so zero is kept distinct from absent.
        if (!response.isSuccessful || !json.optBoolean("ok", false)) {
            VerifyCodeResult(
                ok = false,
                attemptsLeft = if (json.has("attemptsLeft")) json.optInt("attemptsLeft") else null,
                retryAfterSec = json.optInt("retryAfterSec", 0),
                code = json.optString("code", ""),
                error = json.optString("error").ifBlank { "Неверный код" },
            )
        } else {
            // Missing user fields fall back: email to the normalized input, balance to 100.0 and
            // cost to 9.5, also when the parsed value is NaN.
            val user = json.optJSONObject("user")
            VerifyCodeResult(
                ok = true,
                token = json.optString("token", ""),
                userId = user?.optString("id").orEmpty(),
                email = user?.optString("email").orEmpty().ifBlank { email.trim().lowercase() },
                displayName = user?.optString("displayName").orEmpty(),
                tokensBalance = user?.optDouble("tokensBalance", 100.0)?.takeIf { !it.isNaN() } ?: 100.0,
                trackCostTokens = json.optDouble("trackCostTokens", 9.5).takeIf { !it.isNaN() } ?: 9.5,
            )
        }
    }
}
