/*
 * Changes the chat voice mode with a PATCH holding the mode's wire value and returns the mode the
 * server reports. The reply counts as a success only on a 2xx status with ok set to true. Anything
 * else is thrown as an IOException carrying the server's error text or a fixed fallback. The
 * request goes through baseRequest and the shared client, and each invoke runs on a new instance
 * built by create.
 */
package app.valbefen.music.data

import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Тело suspend-блока MusicRepository.updateChatVoiceMode.
internal class UpdateChatVoiceModeBlock(
    private val mode: VoiceMode,
    private val repository: MusicRepository,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<VoiceMode>, Any?> {
    protected override fun invokeSuspend(result: Result<Any?>): Any? {
        result.getOrThrow()
        val json = JSONObject().put("voiceMode", mode.wireValue).toString()
        val request = repository.baseRequest("https://api.music-app.example/v1/chat/settings")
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

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return UpdateChatVoiceModeBlock(mode, repository, completion as Continuation<Any?>) as Continuation<Unit>
    }

    public override fun invoke(scope: CoroutineScope, continuation: Continuation<VoiceMode>): Any? {
        return (create(scope, continuation) as UpdateChatVoiceModeBlock).invokeSuspend(Result.success(Unit))
    }
}
