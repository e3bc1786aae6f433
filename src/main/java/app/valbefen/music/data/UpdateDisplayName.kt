/*
 * PATCHes the trimmed display name as JSON through the repository's shared client and returns the
 * name the server echoes back. A non-success status or a reply without ok set to true throws
 * IOException, carrying the server's error text or an HTTP-code message.
 */
package app.valbefen.music.data

import java.io.IOException

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal fun updateDisplayName(
    repository: MusicRepository,
    displayName: String,
): String {
    val body = JSONObject().put("displayName", displayName.trim())
    val request = repository.baseRequest("${MusicRepository.API_BASE}/v1/auth/profile")
        .patch(body.toString().toRequestBody(repository.jsonMediaType))
        .build()
    return repository.client.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        // An unparseable or empty body becomes an empty object, so the check below still fails
        // with the fallback message.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        if (!response.isSuccessful || !json.optBoolean("ok", false)) {
            throw IOException(json.optString("error").ifBlank { "Не удалось сохранить имя (HTTP ${response.code})" })
        }
        val user = json.optJSONObject("user")
        // A missing user object or blank name falls back to the trimmed input.
        user?.optString("displayName").orEmpty().ifBlank { displayName.trim() }
    }
}
