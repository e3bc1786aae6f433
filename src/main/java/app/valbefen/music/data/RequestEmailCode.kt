/*
 * Asks the server to email a sign-in code and turns the reply into a RequestCodeResult, with no
 * exception for an HTTP error or a refusal. The address is normalized first and sent as a JSON
 * body through the repository's baseRequest and shared client. The call blocks on execute, and the
 * response is closed by use once the result is built.
 */
package app.valbefen.music.data

import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun requestEmailCode(
    repository: MusicRepository,
    email: String,
): RequestCodeResult {
    val normalized = email.trim().lowercase()

    val body = JSONObject()
        .put("email", normalized)

    val request = repository.baseRequest("${MusicRepository.API_BASE}/v1/auth/request-code")
        .post(body.toString().toRequestBody(repository.jsonMediaType))
        .build()

    // Network exceptions from execute are not caught here and reach the caller; only a bad
    // or empty body is tolerated.
    return repository.client.newCall(request).execute().use { response ->
        val rawBody = response.body?.string().orEmpty()
        // A missing or non-JSON body becomes an empty object, so every opt call below falls
        // back to its default.
        val json = runCatching { JSONObject(rawBody) }.getOrElse { JSONObject() }
        // Success needs both a 2xx status and ok set to true. A 200 reply without ok takes the
        // failure branch.
        if (response.isSuccessful && json.optBoolean("ok", false)) {
            // Missing fields default to sent false, mailConfigured true and a 60-second
            // cooldown.
            RequestCodeResult(
                ok = true,
                sent = json.optBoolean("sent", false),
                mailConfigured = json.optBoolean("mailConfigured", true),
                cooldownSec = json.optInt("cooldownSec", 60),
            )
        } else {
            // Missing fields default to retryAfterSec 0 and an empty code. A blank or absent
            // error becomes a fallback message that carries the HTTP status, for example 500.
            RequestCodeResult(
                ok = false,
                retryAfterSec = json.optInt("retryAfterSec", 0),
                code = json.optString("code", ""),
                error = json.optString("error").ifBlank {
                    "Не удалось отправить код (HTTP ${response.code})"
                },
            )
        }
    }
}
