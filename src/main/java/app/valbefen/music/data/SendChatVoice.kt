/*
 * Uploads a recorded voice file as a chat turn and returns the repository's parsed
 * ChatTurnResponse. An optional reply target is added to the address and to a header. The request
 * goes through baseRequest but is sent on aiChatClient, not the general client. Whether an error
 * status becomes a failure is left entirely to parseChatTurn.
 */
package app.valbefen.music.data

import java.io.File
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.RequestBody.Companion.asRequestBody

internal fun sendChatVoice(
    repository: MusicRepository,
    replyToId: String?,
    file: File,
): ChatTurnResponse {
    val urlBuilder = "${MusicRepository.API_BASE}/v1/chat/voice"
        .toHttpUrl()
        .newBuilder()
        .apply {
            // A null, empty or whitespace-only replyToId adds neither the query parameter nor
            // the header below. The two checks must stay the same so both always agree.
            if (!replyToId.isNullOrBlank()) {
                addQueryParameter("replyToId", replyToId)
            }
        }
    val requestBuilder = repository.baseRequest(urlBuilder.build().toString())
        .post(file.asRequestBody(repository.audioMp4MediaType))
    if (!replyToId.isNullOrBlank()) {
        requestBuilder.header("X-Reply-To", replyToId)
    }
    val request = requestBuilder.build()

    return repository.aiChatClient.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // The status code, success flag and body text, which is empty when there is no body,
        // are passed as they are. All interpretation happens in parseChatTurn.
        repository.parseChatTurn(response.code, response.isSuccessful, body)
    }
}
