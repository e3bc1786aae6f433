/*
 * Changes the chat voice mode with a PATCH holding the mode's wire value and returns the mode the
 * server reports. The reply counts as a success only on a 2xx status with ok set to true. Anything
 * else is thrown as an IOException carrying the server's error text or a fixed fallback. The
 * request goes through baseRequest and the shared client.
 */
package app.valbefen.music.data

import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun updateChatVoiceMode(
    repository: MusicRepository,
    mode: VoiceMode,
): VoiceMode {
    val json = JSONObject().put("voiceMode", mode.wireValue).toString()
    val request = repository.baseRequest("${MusicRepository.API_BASE}/v1/chat/settings")
        .patch(json.toRequestBody(repository.jsonMediaType))
        .build()
    return repository.client.newCall(request).execute().use { response ->
        val body = response.body?.string()
        val obj = runCatching { JSONObject(body ?: "") }.getOrElse { JSONObject() }
        // A 2xx reply without ok true still throws, the same as an HTTP error.
        if (!response.isSuccessful || !obj.optBoolean("ok", false)) {
            throw IOException(
                obj.optString("error").ifBlank { "Не удалось изменить режим голоса" }
            )
        }
        // If the reply lacks voiceMode, the requested mode's wire value is parsed instead, so
        // the requested mode comes back unchanged.
        VoiceMode.fromWire(obj.optString("voiceMode", mode.wireValue))
    }
}
