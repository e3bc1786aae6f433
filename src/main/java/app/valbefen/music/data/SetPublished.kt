/*
 * Sets or clears a track's published flag on the server and returns the updated Track. A JSON body
 * holding only the flag is posted through baseRequest and the shared client. Any non-2xx status is
 * thrown as an IOException. A 2xx reply counts only if it carries a track object, which parseTrack
 * turns into the result.
 */
package app.valbefen.music.data

import java.io.IOException
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal fun setPublished(
    repository: MusicRepository,
    published: Boolean,
    trackId: String,
): Track {
    val json = JSONObject().put("published", published).toString()
    // trackId is placed into the path as given, with no encoding or checks here.
    val request = repository.baseRequest("${MusicRepository.API_BASE}/v1/tracks/$trackId/publish")
        .post(json.toRequestBody(repository.jsonMediaType))
        .build()
    return repository.client.newCall(request).execute().use { response ->
        val body = response.body?.string()
        // A null or non-JSON body becomes an empty object, so the error lookup below still
        // works.
        val obj = runCatching { JSONObject(body ?: "") }.getOrElse { JSONObject() }
        if (!response.isSuccessful) {
            // The server's error text is used when present. Otherwise a fallback message names
            // the HTTP status, for example 403.
            throw IOException(
                obj.optString("error").ifBlank {
                    "Не удалось изменить публикацию (HTTP ${response.code})"
                }
            )
        }
        // A 2xx reply whose track field is missing or not an object also throws an
        // IOException, so the caller always gets a parsed Track or an exception.
        obj.optJSONObject("track")?.let { repository.parseTrack(it) }
            ?: throw IOException("Некорректный ответ сервера")
    }
}
