/*
 * Wraps the music backend's HTTP API for the update check, email sign-in, the track feed,
 * generation jobs, likes and publishing, and the producer chat. Every call builds its request
 * through baseRequest, which adds the device id and, when tokenProvider yields a non-blank token,
 * a Bearer header. The blocking OkHttp call then runs inside withContext(Dispatchers.IO). Bodies
 * are read as strings and turned into model objects by the shared parsers parseTrack,
 * parseJob, parseBrief and parseChatMessage, which drop entries that lack an id. Depending on the
 * method, a failure comes back as a null or flagged result, as a result with ok = false and a
 * message, or as an IOException carrying the server's "error" text or a fallback that names the
 * HTTP code.
 */
package app.valbefen.music.data

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Тонкий слой доступа к HTTP-бэкенду.
 *
 * - `tokenProvider` вызывается на каждый запрос — функция, а не значение,
 *   чтобы актуальный токен подхватывался без пересоздания клиента.
 * - Сетевые операции синхронные (OkHttp execute) и выполняются внутри
 *   `withContext(Dispatchers.IO)`.
 */
class MusicRepository(
    private val deviceId: String,
    private val tokenProvider: () -> String?
) {
    /**
     * Default client for every endpoint except the chat turns. It allows 12 s to connect, 25 s
     * between reads and 30 s for writes, and callTimeout caps the whole call, body included, at 45
     * s.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * newBuilder shares the connection pool and dispatcher with client and overrides only the
     * read, write and total limits, so connect stays at 12 s. Only sendChatText and sendChatVoice
     * use this client; a chat turn can wait up to 110 s for its reply.
     */
    internal val aiChatClient: OkHttpClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .callTimeout(110, TimeUnit.SECONDS)
        .build()

    /**
     * Media type for every JSON body sent by the POST and PATCH methods.
     */
    internal val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Voice uploads are always labelled audio/mp4, whatever the file's actual name or extension.
     */
    internal val audioMp4MediaType: MediaType = "audio/mp4".toMediaType()

    /**
     * Returns a builder rather than a built request so each caller can add its own method and
     * body; without any further call it builds a GET.
     */
    internal fun baseRequest(url: String): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Valbefen-User", deviceId)
        // The token is read on every request, so a token saved after verifyEmailCode applies to
        // the very next call.
        val token = tokenProvider()
        // A null or blank token means no Authorization header, so the request carries only the
        // device header.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder
    }

    /**
     * Проверка обновлений. Возвращает null при неуспешном ответе и при любой
     * сетевой/парс-ошибке.
     */
    suspend fun fetchAppVersion(): AppReleaseInfo? = withContext(Dispatchers.IO) {
        // A null result covers a non-2xx status, a body without "ok": true, and any thrown
        // exception, including a network failure or unparsable JSON.
        try {
            val request = baseRequest("$API_BASE/v1/app/version").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // A missing body becomes an empty string; JSONObject("") then throws and the catch
                // below turns that into null.
                val raw = response.body?.string().orEmpty()
                val json = JSONObject(raw)
                if (!json.optBoolean("ok", false)) return@withContext null
                // Missing fields fall back to zero, false or an empty string, so the caller must
                // not treat 0 as a real version code; downloadUrl falls back to the download path
                // under API_BASE.
                AppReleaseInfo(
                    available = json.optBoolean("available", false),
                    latestVersionCode = json.optInt("latestVersionCode", 0),
                    latestVersionName = json.optString("latestVersionName", ""),
                    minVersionCode = json.optInt("minVersionCode", 0),
                    forceUpdate = json.optBoolean("forceUpdate", false),
                    changelog = json.optString("changelog", ""),
                    sizeBytes = json.optLong("sizeBytes", 0L),
                    sha256 = json.optString("sha256", ""),
                    downloadUrl = json.optString("downloadUrl", "$API_BASE/v1/app/download")
                )
            }
        } catch (e: Throwable) {
            null
        }
    }

    // ============== AUTH ==============

    suspend fun requestEmailCode(email: String): RequestCodeResult =
        withContext(Dispatchers.IO) {
            requestEmailCode(this@MusicRepository, email)
        }

    /**
     * Sends the normalized email and the trimmed code. Its result carries the session token and
     * the user fields on success, or the attempts left, retry delay and error on failure.
     */
    suspend fun verifyEmailCode(email: String, code: String): VerifyCodeResult =
        withContext(Dispatchers.IO) {
            verifyEmailCode(this@MusicRepository, email, code)
        }

    /**
     * Maps the session check onto three outcomes: a 401 means logged out, any other failure or
     * exception is a network error, and a parsed body decides authenticated.
     */
    suspend fun fetchMe(): AuthMeResult = withContext(Dispatchers.IO) {
        try {
            val request = baseRequest("$API_BASE/v1/auth/me").build()
            client.newCall(request).execute().use { response ->
                if (response.code == 401) {
                    // Токен недействителен.
                    return@withContext AuthMeResult(authenticated = false)
                }
                // For example, a 503 or 404 reports networkError = true so the caller does not
                // drop the session on a server outage.
                if (!response.isSuccessful) {
                    // Сеть или сервер лежат — сигналим ошибку, а не разлогин.
                    return@withContext AuthMeResult(authenticated = false, networkError = true)
                }
                val raw = response.body?.string().orEmpty()
                // A 2xx with an unparsable body throws here and lands in the catch, so it also
                // reports a network error rather than a logout.
                val json = JSONObject(raw)
                val userJson = json.optJSONObject("user")
                // A 2xx that lacks "ok": true or the user object yields authenticated = false without
                // the networkError flag.
                val ok = json.optBoolean("ok", false) && userJson != null
                AuthMeResult(
                    authenticated = ok,
                    userId = userJson?.optString("id").orEmpty(),
                    email = userJson?.optString("email").orEmpty(),
                    displayName = userJson?.optString("displayName").orEmpty(),
                    tokensBalance = userJson?.takeIf { it.has("tokensBalance") }?.optDouble("tokensBalance")?.takeIf { !it.isNaN() },
                    trackCostTokens = json.takeIf { it.has("trackCostTokens") }?.optDouble("trackCostTokens")?.takeIf { !it.isNaN() }
                )
            }
        } catch (e: Throwable) {
            // Нет сети — просто не подтверждаем, что юзер разлогинен
            AuthMeResult(authenticated = false, networkError = true)
        }
    }

    /**
     * Returns the display name as the server echoes it, or the trimmed input if the reply has no
     * user.displayName. Any non-2xx status or missing ok flag throws an IOException.
     */
    suspend fun updateDisplayName(displayName: String): String = withContext(Dispatchers.IO) {
        updateDisplayName(this@MusicRepository, displayName)
    }

    /**
     * Best-effort server logout. Every failure is swallowed, so clearing the local token must not
     * depend on this call succeeding.
     */
    suspend fun logout() {
        withContext(Dispatchers.IO) {
            // Best-effort: ошибки сети не пробрасываем
            try {
                // POSTs a zero-length body with no media type, and the response is closed without
                // reading it.
                val request = baseRequest("$API_BASE/v1/auth/logout")
                    .post(ByteArray(0).toRequestBody(null))
                    .build()
                client.newCall(request).execute().close()
            } catch (_: Throwable) {
                // игнорируем
            }
        }
    }

    // ============== TRACKS ==============

    suspend fun fetchFeedTracks(query: String = "", limit: Int = 100): List<Track> =
        withContext(Dispatchers.IO) {
            fetchFeedTracks(this@MusicRepository, limit, query)
        }

    /**
     * Loads the user's tracks and in-progress jobs in one call, together with the balance and the
     * track cost. A non-2xx status throws an IOException with the server's text or the HTTP code.
     */
    suspend fun fetchMyTracks(): MyTracksResult = withContext(Dispatchers.IO) {
        // /v1/my-tracks возвращает activeJobs + tracks одним запросом.
        val request = baseRequest("$API_BASE/v1/my-tracks").build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val serverMessage = runCatching {
                    JSONObject(raw).optString("error")
                }.getOrNull().orEmpty()
                throw IOException(
                    if (serverMessage.isNotBlank()) serverMessage
                    else "Сервер вернул HTTP ${response.code}"
                )
            }
            // On a 2xx response, a body that is not JSON throws JSONException here, not
            // IOException.
            val json = JSONObject(raw)
            val tracksArr = json.optJSONArray("tracks")
            val tracks = buildList {
                if (tracksArr != null) {
                    for (i in 0 until tracksArr.length()) {
                        // Array entries that are not objects, or that parseTrack rejects for a
                        // missing id or title, are skipped without error.
                        val item = tracksArr.optJSONObject(i) ?: continue
                        val track = parseTrack(item) ?: continue
                        add(track)
                    }
                }
            }
            // Either array may be absent; each then yields an empty list.
            val jobsArr = json.optJSONArray("activeJobs")
            val jobs = buildList {
                if (jobsArr != null) {
                    for (i in 0 until jobsArr.length()) {
                        val item = jobsArr.optJSONObject(i) ?: continue
                        val job = parseJob(item) ?: continue
                        add(job)
                    }
                }
            }
            MyTracksResult(
                tracks = tracks,
                activeJobs = jobs,
                tokensBalance = json.takeIf { it.has("tokensBalance") }?.optDouble("tokensBalance")?.takeIf { !it.isNaN() },
                trackCostTokens = json.takeIf { it.has("trackCostTokens") }?.optDouble("trackCostTokens")?.takeIf { !it.isNaN() }
            )
        }
    }

    /**
     * Uses the same request and parsing path as the feed, so failures and skipped entries behave
     * identically.
     */
    suspend fun fetchLikedTracks(): List<Track> = withContext(Dispatchers.IO) {
        executeTracksRequest("$API_BASE/v1/favorites")
    }

    // ============== GENERATION ==============

    suspend fun startGeneration(
        prompt: String,
        title: String,
        lyrics: String,
        instrumental: Boolean
    ): StartGenerationResult = withContext(Dispatchers.IO) {
        // Every text field is trimmed before sending; empty strings are still sent as keys.
        val body = JSONObject().apply {
            put("prompt", prompt.trim())
            put("title", title.trim())
            put("lyrics", lyrics.trim())
            put("instrumental", instrumental)
        }.toString().toRequestBody(jsonMediaType)
        val request = baseRequest("$API_BASE/v1/generate").post(body).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            // The job, balance and cost are parsed before the success check, so a failed start
            // still reports any job and the updated balance the server returned.
            val job = json.optJSONObject("job")?.let { parseJob(it) }
            val newBalance = json.takeIf { it.has("tokensBalance") }
                ?.optDouble("tokensBalance")
                ?.takeIf { !it.isNaN() }
            val cost = json.takeIf { it.has("trackCostTokens") }
                ?.optDouble("trackCostTokens")
                ?.takeIf { !it.isNaN() }

            // All three conditions are required. A 2xx with "ok": true but no job that has a
            // usable id is returned as a failure.
            if (response.isSuccessful && json.optBoolean("ok", false) && job != null) {
                return@withContext StartGenerationResult(
                    ok = true,
                    job = job,
                    tokensBalance = newBalance,
                    trackCostTokens = cost
                )
            }
            // code is "" when the server sends no machine-readable code, so callers can
            // compare against it without a null check.
            val code = json.optString("code", "")
            val msg = json.optString("error").ifBlank {
                "Не удалось запустить генерацию (HTTP ${response.code})"
            }
            StartGenerationResult(
                ok = false,
                job = job,
                tokensBalance = newBalance,
                trackCostTokens = cost,
                code = code,
                error = msg
            )
        }
    }

    /**
     * jobId is placed into the path as given. Any non-2xx status, a missing job object or a job
     * without an id throws, each with its own message.
     */
    suspend fun fetchJobStatus(jobId: String): JobPollResult = withContext(Dispatchers.IO) {
        val request = baseRequest("$API_BASE/v1/jobs/$jobId").build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (!response.isSuccessful) {
                val msg = json.optString("error").ifBlank {
                    "Ошибка проверки статуса (HTTP ${response.code})"
                }
                throw IOException(msg)
            }
            val jobJson = json.optJSONObject("job")
                ?: throw IOException("Пустой ответ задачи")
            val job = parseJob(jobJson)
                ?: throw IOException("Некорректный формат задачи")
            JobPollResult(
                job = job,
                tokensBalance = json.takeIf { it.has("tokensBalance") }?.optDouble("tokensBalance")?.takeIf { !it.isNaN() },
                trackCostTokens = json.takeIf { it.has("trackCostTokens") }?.optDouble("trackCostTokens")?.takeIf { !it.isNaN() }
            )
        }
    }

    // ============== ACTIONS ==============

    suspend fun toggleLike(trackId: String): LikeToggleResult = withContext(Dispatchers.IO) {
        // POSTs an empty JSON object; the server decides the new like state, and this method
        // reports it back.
        val request = baseRequest("$API_BASE/v1/tracks/$trackId/like")
            .post("{}".toRequestBody(jsonMediaType)).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            // Only the HTTP status is checked here; no "ok" flag is required.
            if (!response.isSuccessful) {
                val msg = json.optString("error").ifBlank {
                    "Не удалось обновить лайк (HTTP ${response.code})"
                }
                throw IOException(msg)
            }
            // trackId falls back to the argument and isLiked to false. For example, a 200 with
            // body {} yields (trackId, false, 0, null).
            LikeToggleResult(
                id = json.optString("id", trackId),
                isLiked = json.optBoolean("isLiked", false),
                likesCount = json.optInt("likesCount", 0),
                track = json.optJSONObject("track")?.let { parseTrack(it) }
            )
        }
    }

    /**
     * Returns the updated track. It throws an IOException when the status fails, when the track
     * is missing, or when the track lacks an id or title.
     */
    suspend fun setPublished(trackId: String, published: Boolean): Track =
        withContext(Dispatchers.IO) {
            setPublished(this@MusicRepository, published, trackId)
        }

    /**
     * The response body is read only on failure; a 2xx ends the call with no result.
     */
    suspend fun deleteTrack(trackId: String) {
        withContext(Dispatchers.IO) {
            val request = baseRequest("$API_BASE/v1/tracks/$trackId").delete().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val raw = response.body?.string().orEmpty()
                    val msg = runCatching { JSONObject(raw).optString("error") }.getOrNull().orEmpty()
                    throw IOException(
                        if (msg.isNotBlank()) msg else "Не удалось удалить трек (HTTP ${response.code})"
                    )
                }
            }
        }
    }

    // ============== CHAT ==============

    suspend fun fetchChat(): ChatSyncResponse = withContext(Dispatchers.IO) {
        // Loads the full chat state. Any non-2xx status or missing ok flag throws, otherwise
        // parseChatSync builds the result.
        val request = baseRequest("$API_BASE/v1/chat").build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (!response.isSuccessful || !json.optBoolean("ok", false)) {
                throw IOException(
                    json.optString("error").ifBlank { "Не удалось загрузить чат (HTTP ${response.code})" }
                )
            }
            parseChatSync(json)
        }
    }

    suspend fun updateChatVoiceMode(mode: VoiceMode): VoiceMode = withContext(Dispatchers.IO) {
        updateChatVoiceMode(this@MusicRepository, mode)
    }

    /**
     * A send that could not reach the server throws, while any HTTP response, error codes
     * included, becomes a ChatTurnResponse through parseChatTurn.
     */
    suspend fun sendChatText(text: String, replyToId: String? = null): ChatTurnResponse =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                put("text", text.trim())
                // replyToId is added only when non-blank, so a null or empty value sends no reply
                // link.
                if (!replyToId.isNullOrBlank()) put("replyToId", replyToId)
            }.toString().toRequestBody(jsonMediaType)
            val request = baseRequest("$API_BASE/v1/chat/message")
                .post(body)
                .build()
            // Uses aiChatClient for its longer time limits. The body is read inside use, before
            // the response closes, and only its text goes to the parser.
            aiChatClient.newCall(request).execute().use { response ->
                parseChatTurn(response.code, response.isSuccessful, response.body?.string().orEmpty())
            }
        }

    /**
     * Голосовое сообщение в чат; ответ разбирается так же, как у текстового.
     */
    suspend fun sendChatVoice(file: File, replyToId: String? = null): ChatTurnResponse =
        withContext(Dispatchers.IO) {
            sendChatVoice(this@MusicRepository, replyToId, file)
        }

    /**
     * Turns a draft brief into a generation job. The result mirrors startGeneration: failures come
     * back with ok = false and the server's code and message, not as an exception.
     */
    suspend fun confirmChatBrief(briefId: String?): BriefConfirmResponse = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            // A null or blank briefId sends an empty object {}.
            if (!briefId.isNullOrBlank()) put("briefId", briefId)
        }.toString().toRequestBody(jsonMediaType)
        val request = baseRequest("$API_BASE/v1/chat/confirm-brief").post(body).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            val job = json.optJSONObject("job")?.let { parseJob(it) }
            // statusMessage reaches the caller only on success; the failure branch does not pass
            // it on.
            val status = json.optJSONObject("statusMessage")?.let { parseChatMessage(it) }
            val balance = json.takeIf { it.has("tokensBalance") }?.optDouble("tokensBalance")?.takeIf { !it.isNaN() }
            val cost = json.takeIf { it.has("trackCostTokens") }?.optDouble("trackCostTokens")?.takeIf { !it.isNaN() }
            if (response.isSuccessful && json.optBoolean("ok", false) && job != null) {
                BriefConfirmResponse(
                    ok = true, job = job, statusMessage = status, tokensBalance = balance, trackCostTokens = cost,
                )
            } else {
                BriefConfirmResponse(
                    ok = false, job = job, tokensBalance = balance, trackCostTokens = cost,
                    code = json.optString("code", ""),
                    error = json.optString("error").ifBlank {
                        "Не удалось запустить генерацию (HTTP ${response.code})"
                    }
                )
            }
        }
    }

    /** Отмечает голосовое сообщение как прослушанное (best-effort). */
    suspend fun markChatVoiceHeard(messageId: String) {
        // Any failure, including a non-2xx status that still returns a response, is ignored, and
        // the response is closed unread.
        withContext(Dispatchers.IO) {
            try {
                val request = baseRequest("$API_BASE/v1/chat/messages/$messageId/heard")
                    .post("{}".toRequestBody(jsonMediaType)).build()
                client.newCall(request).execute().close()
            } catch (_: Throwable) {
                // best-effort: ошибки сети игнорируем
            }
        }
    }

    /**
     * Throws an IOException with the server's text or the HTTP code on a non-2xx status; a success
     * returns nothing.
     */
    suspend fun deleteChatMessage(messageId: String) {
        withContext(Dispatchers.IO) {
            val request = baseRequest("$API_BASE/v1/chat/messages/$messageId").delete().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    val raw = response.body?.string().orEmpty()
                    val msg = runCatching { JSONObject(raw).optString("error") }.getOrNull().orEmpty()
                    throw IOException(
                        if (msg.isNotBlank()) msg else "Не удалось удалить сообщение (HTTP ${response.code})"
                    )
                }
            }
        }
    }

    /**
     * Clears the dialogue and returns the fresh chat state. The fallback error message here does
     * not include the HTTP code.
     */
    suspend fun resetChat(): ChatSyncResponse = withContext(Dispatchers.IO) {
        val request = baseRequest("$API_BASE/v1/chat/reset")
            .post("{}".toRequestBody(jsonMediaType))
            .build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
            if (!response.isSuccessful || !json.optBoolean("ok", false)) {
                throw IOException(
                    json.optString("error").ifBlank { "Не удалось очистить диалог" }
                )
            }
            parseChatSync(json)
        }
    }

    /**
     * Shared by fetchChat and resetChat once the ok check has passed.
     */
    private fun parseChatSync(json: JSONObject): ChatSyncResponse {
        val messages = parseChatMessageArray(json.optJSONArray("messages"))

        // A missing voiceMode is read as the wire value "always". activeJob and draftBrief are
        // null when absent or when their id is blank.
        return ChatSyncResponse(
            voiceMode = VoiceMode.fromWire(json.optString("voiceMode", "always")),
            fishConfigured = json.optBoolean("fishConfigured", false),
            tokensBalance = json.takeIf { it.has("tokensBalance") }?.optDouble("tokensBalance")?.takeIf { !it.isNaN() },
            trackCostTokens = json.takeIf { it.has("trackCostTokens") }?.optDouble("trackCostTokens")?.takeIf { !it.isNaN() },
            messages = messages,
            activeJob = json.optJSONObject("activeJob")?.let(::parseJob),
            draftBrief = json.optJSONObject("draftBrief")?.let(::parseBrief)
        )
    }

    /**
     * Takes the status code, the success flag and the body text instead of the Response, so both
     * chat senders can read the body inside use and still share this parser.
     */
    internal fun parseChatTurn(code: Int, isSuccessful: Boolean, raw: String): ChatTurnResponse {
        val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
        val ok = isSuccessful && json.optBoolean("ok", false)
        // A failed turn still carries any tokensBalance the server sent, so the caller can show
        // the balance after a rejected turn.
        if (!ok) {
            return ChatTurnResponse(
                ok = false,
                tokensBalance = json.takeIf { it.has("tokensBalance") }?.optDouble("tokensBalance")?.takeIf { !it.isNaN() },
                error = json.optString("error").ifBlank {
                    "Ошибка ответа продюсера (HTTP $code)"
                }
            )
        }
        // On success assistantMessages is never null; it is empty when the key is missing.
        return ChatTurnResponse(
            ok = true,
            userMessage = json.optJSONObject("userMessage")?.let(::parseChatMessage),
            assistantMessages = parseChatMessageArray(json.optJSONArray("assistantMessages")),
            chatCleared = json.optBoolean("chatCleared", false),
            messages = if (json.has("messages")) parseChatMessageArray(json.optJSONArray("messages")) else null,
            voiceMode = VoiceMode.fromWire(json.optString("voiceMode", "always")),
            fishConfigured = json.optBoolean("fishConfigured", false),
            draftBrief = json.optJSONObject("draftBrief")?.let(::parseBrief),
            activeJob = json.optJSONObject("activeJob")?.let(::parseJob),
            turnCostTokens = json.takeIf { it.has("turnCostTokens") }?.optDouble("turnCostTokens")?.takeIf { !it.isNaN() },
            tokensBalance = json.takeIf { it.has("tokensBalance") }?.optDouble("tokensBalance")?.takeIf { !it.isNaN() },
            trackCostTokens = json.takeIf { it.has("trackCostTokens") }?.optDouble("trackCostTokens")?.takeIf { !it.isNaN() }
        )
    }

    /**
     * A null array yields an empty list.
     */
    private fun parseChatMessageArray(arr: JSONArray?): List<ChatMessage> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // The continue inside add() skips messages that parseChatMessage rejects for a
                // missing id, so the list holds only usable messages.
                add(parseChatMessage(item) ?: continue)
            }
        }
    }

    private fun parseChatMessage(obj: JSONObject): ChatMessage? {
        // A message without a non-blank id is rejected outright.
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return null
        val replyJson = obj.optJSONObject("replyTo")
        // The reply preview is built only when the nested object has its own id; otherwise replyTo
        // stays null.
        val reply = if (replyJson != null && replyJson.optString("id").isNotBlank()) {
            ChatReplyPreview(
                id = replyJson.optString("id"),
                role = replyJson.optString("role", "assistant"),
                kind = replyJson.optString("kind", "text"),
                text = replyJson.optString("text", "")
            )
        } else {
            null
        }
        val voiceJson = obj.optJSONObject("voice")
        // A voice attachment needs a non-blank url. durationSec falls back to 1.0 and is narrowed
        // to Float, and heard defaults to true, so a missing flag never marks a message as
        // unheard.
        val voice = if (voiceJson != null && voiceJson.optString("url").isNotBlank()) {
            ChatVoiceAttachment(
                url = voiceJson.optString("url"),
                durationSec = voiceJson.optDouble("durationSec", 1.0).toFloat(),
                waveformB64 = voiceJson.optString("waveformB64", ""),
                transcript = voiceJson.optString("transcript", ""),
                heard = voiceJson.optBoolean("heard", true),
            )
        } else {
            null
        }
        // createdAt uses optLong's default, so a missing timestamp becomes 0.
        return ChatMessage(
            id = id,
            role = obj.optString("role", "assistant"),
            kind = obj.optString("kind", "text"),
            text = obj.optString("text", ""),
            createdAt = obj.optLong("createdAt"),
            status = obj.optString("status", "sent"),
            replyTo = reply,
            voice = voice,
            brief = obj.optJSONObject("brief")?.let(::parseBrief),
            jobId = obj.optString("jobId").takeIf { it.isNotBlank() },
            jobStage = obj.optString("jobStage").takeIf { it.isNotBlank() },
            jobStatus = obj.optString("jobStatus").takeIf { it.isNotBlank() },
            jobError = obj.optString("jobError").takeIf { it.isNotBlank() },
            track = obj.optJSONObject("track")?.let(::parseTrack),
            trackDeleted = obj.optBoolean("trackDeleted", false),
        )
    }

    /**
     * Returns null for a brief without an id. The other fields fall back to fixed defaults: the
     * title to a placeholder, cost to 9.5, state to "pending".
     */
    private fun parseBrief(obj: JSONObject): TrackBrief? {
        val id = obj.optString("id").takeIf { it.isNotBlank() } ?: return null
        val title = obj.optString("title", "Новый трек")
        val genre = obj.optString("genre", "")
        val prompt = obj.optString("prompt", "")
        val lyrics = obj.optString("lyrics", "")
        val instrumental = obj.optBoolean("instrumental", false)
        // optDouble returns NaN for a non-numeric costTokens such as "x", and the filter maps that
        // to the same 9.5 fallback.
        val cost = obj.optDouble("costTokens", 9.5)
            .takeIf { !it.isNaN() } ?: 9.5
        val state = obj.optString("state", "pending")
        return TrackBrief(id, title, genre, prompt, lyrics, instrumental, cost, state)
    }

    // ============== PARSING ==============

    internal fun executeTracksRequest(url: String): List<Track> {
        // Shared by the feed and favorites. It throws an IOException on a non-2xx status and
        // JSONException on a 2xx body that is not JSON.
        val request = baseRequest(url).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val serverMessage = runCatching {
                    JSONObject(raw).optString("error")
                }.getOrNull().orEmpty()
                throw IOException(
                    if (serverMessage.isNotBlank()) serverMessage
                    else "Сервер вернул HTTP ${response.code}"
                )
            }
            val json = JSONObject(raw)
            // A 2xx body without a "tracks" array gives an empty list rather than an error.
            val tracksArray = json.optJSONArray("tracks") ?: return emptyList()
            return buildList {
                for (i in 0 until tracksArray.length()) {
                    val item = tracksArray.optJSONObject(i) ?: continue
                    val track = parseTrack(item) ?: continue
                    add(track)
                }
            }
        }
    }

    /**
     * Both id and title must be non-blank; an untitled track is dropped from every list and nested
     * result that uses this parser.
     */
    internal fun parseTrack(item: JSONObject): Track? {
        val id = item.optString("id").takeIf { it.isNotBlank() } ?: return null
        val title = item.optString("title").takeIf { it.isNotBlank() } ?: return null
        return Track(
            id = id,
            title = title,
            artist = item.optString("artist", "Valbefen"),
            ownerId = item.optString("ownerId", ""),
            isOwner = item.optBoolean("isOwner", false),
            prompt = item.optString("prompt", ""),
            lyrics = item.optString("lyrics", ""),
            instrumental = item.optBoolean("instrumental", false),
            genre = item.optString("genre", ""),
            artworkUrl = item.optString("artworkUrl").takeIf { it.isNotBlank() },
            streamUrl = item.optString("streamUrl", ""),
            durationSec = item.optInt("durationSec", 0),
            likesCount = item.optInt("likesCount", 0),
            isLiked = item.optBoolean("isLiked", false),
            isPublished = item.optBoolean("isPublished", false),
            createdAt = item.optLong("createdAt", 0L),
            publishedAt = item.optLong("publishedAt", 0L)
        )
    }

    /**
     * Returns null when the id is missing or blank. status and stage both default to "generating",
     * so a sparse job looks in progress rather than finished.
     */
    private fun parseJob(item: JSONObject): GenerationJob? {
        val id = item.optString("id").takeIf { it.isNotBlank() } ?: return null
        return GenerationJob(
            id = id,
            status = item.optString("status", "generating"),
            stage = item.optString("stage", "generating"),
            prompt = item.optString("prompt", ""),
            title = item.optString("title", ""),
            instrumental = item.optBoolean("instrumental", false),
            costTokens = item.optDouble("costTokens", 9.5).takeIf { !it.isNaN() } ?: 9.5,
            refunded = item.optBoolean("refunded", false),
            createdAt = item.optLong("createdAt", 0L),
            error = item.optString("error").takeIf { it.isNotBlank() },
            track = item.optJSONObject("track")?.let { parseTrack(it) }
        )
    }

    /**
     * Every endpoint URL is built by appending a path to API_BASE.
     */
    companion object {
        /**
         * The system property valbefen.apiBase, when set, points the app at another backend (the
         * stand-in on 127.0.0.1); it is read on every use.
         */
        val API_BASE: String
            get() = System.getProperty("valbefen.apiBase") ?: "https://api.music-app.example"
    }
}
