/*
 * Stand-in for the app's HTTP backend, its mail service and its AI producer: a small in-memory
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that serves every endpoint the repository
 * calls, with the fields its parsers read. Sign-in codes are printed on the console and kept for
 * lastCodeFor instead of being mailed; the producer builds its replies and briefs from the user's
 * own words; generation jobs advance one stage per poll; track, voice and update downloads are made
 * in code (short WAV audio, an APK-shaped zip). Tests start it in-process (BackendRule); main runs
 * it on a port for the start command.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request enters through handle, which parses it into a Req and runs route while holding
 * this object's lock, so one request at a time reads and changes the maps of codes, users, tokens,
 * tracks, jobs and chats; an exception thrown there becomes a 500 JSON answer. route picks a
 * handler by method and path segments, "*" matching any one segment, and authed answers 401 when
 * the bearer token is missing or unknown. The public var settings are read when a request is
 * handled, so a test may set them before or after start, and lastCodeFor, user and createSession
 * take the same lock. start must run before any request is served; stop halts the server and shuts
 * down its thread pool.
 */
class BackendServer(port: Int = 0) {
    class User(val id: String, val email: String, var displayName: String, var tokensBalance: Double)
    class Session(val token: String, val user: User)

    // App release settings: by default the app (version code 16) needs no update.
    var latestVersionCode = 16
    var minVersionCode = 1
    var forceUpdate = false

    // Sign-in code rules.
    var codeCooldownSec = 60
    var codeLifetimeSec = 600
    var codeAttempts = 5

    /** Balance of a user created on first sign-in. */
    var startBalance = 100.0

    /** Polls of /v1/jobs/{id} after which a job ends: completed, or failed when its prompt says "fail". */
    var jobPollsToFinish = 3
    val trackCostTokens = 9.5

    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl = "http://127.0.0.1:${http.address.port}"
    private var executor: ExecutorService? = null

    private class Code(val code: String, val issuedAt: Long, var attemptsLeft: Int)
    private class TrackRec(
        val id: String, val ownerId: String, val title: String, val genre: String, val prompt: String,
        val lyrics: String, val instrumental: Boolean, val createdAt: Long, var publishedAt: Long,
        val likes: MutableSet<String> = mutableSetOf(),
    )
    private class Job(
        val id: String, val ownerId: String, val prompt: String, val title: String, val genre: String,
        val lyrics: String, val instrumental: Boolean, val createdAt: Long,
        var polls: Int = 0, var status: String = "generating", var stage: String = STAGES[0],
        var refunded: Boolean = false, var error: String? = null, var trackId: String? = null,
    )
    private class Brief(
        val id: String, val title: String, val genre: String, val prompt: String, val lyrics: String,
        val instrumental: Boolean, var state: String = "pending",
    )
    private class Voice(val url: String, val durationSec: Double, val waveformB64: String, val transcript: String, var heard: Boolean)
    private class Msg(
        val id: String, val role: String, var kind: String, var text: String, val createdAt: Long,
        val replyTo: Msg? = null, val voice: Voice? = null, val brief: Brief? = null,
        val jobId: String? = null, var trackId: String? = null,
    )
    private class Chat(var voiceMode: String = "always", val messages: MutableList<Msg> = mutableListOf())
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private val random = SecureRandom()
    private var seq = 0
    private val codes = HashMap<String, Code>()
    private val lastSentAt = HashMap<String, Long>()
    private val users = LinkedHashMap<String, User>() // by email
    private val tokens = HashMap<String, String>() // token -> user id
    private val tracks = LinkedHashMap<String, TrackRec>()
    private val jobs = LinkedHashMap<String, Job>()
    private val chats = HashMap<String, Chat>() // by user id
    private val voiceAudio = HashMap<String, Pair<ByteArray, String>>() // message id -> bytes, type
    private var apkCache: Pair<Int, ByteArray>? = null

    init {
        val now = System.currentTimeMillis()
        val hour = 3_600_000L
        val mira = user("mira@example.com", "Мира")
        val oleg = user("oleg@example.com", "Олег")
        val nika = user("nika@example.com", "Ника")
        fun seed(owner: User, title: String, genre: String, prompt: String, ageHours: Long, vararg likedBy: User) {
            val t = TrackRec(nextId("t"), owner.id, title, genre, prompt, "", true, now - ageHours * hour - 600_000, now - ageHours * hour)
            likedBy.forEach { t.likes += it.id }
            tracks[t.id] = t
        }
        seed(mira, "Ночной трамвай", "lo-fi", "спокойный lo-fi с шумом дождя", 30, oleg, nika)
        seed(oleg, "Северный ветер", "рок", "гитарный рок о дороге на север", 5, mira)
        seed(nika, "Кофе и джаз", "джаз", "лёгкий джаз для утра", 2, mira)
        seed(mira, "Неон", "синтвейв", "синтвейв с неоновым настроением", 50)
    }

    fun start() {
        executor = Executors.newCachedThreadPool { Thread(it, "backend-stub").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { handle(it) }
        http.start()
    }

    fun stop() {
        http.stop(0)
        executor?.shutdownNow()
    }

    /** The last sign-in code issued for [email] (as the mail would have carried it), or null. */
    @Synchronized
    fun lastCodeFor(email: String): String? = codes[email.trim().lowercase()]?.code

    /** The user with this email, if one exists (its balance and name can be changed directly). */
    @Synchronized
    fun user(email: String): User? = users[email.trim().lowercase()]

    /** Signs [email] in without a code: creates the user on first use and returns a new session. */
    @Synchronized
    fun createSession(email: String): Session {
        val u = user(email.trim().lowercase(), email.trim().substringBefore('@'))
        val token = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = u.id
        return Session(token, u)
    }

    private fun user(email: String, name: String): User =
        users.getOrPut(email) { User(nextId("u"), email, name, startBalance) }

    private fun nextId(prefix: String) = "$prefix${++seq}"

    // ============== HTTP plumbing ==============

    private inner class Req(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: List<String> = ex.requestURI.path.trim('/').split('/')
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').mapNotNull { part ->
            part.split('=', limit = 2).takeIf { it.size == 2 }?.let { (k, v) -> dec(k) to dec(v) }
        }.toMap()
        val headers = ex.requestHeaders
        val bytes: ByteArray = ex.requestBody.readBytes()
        val body: JSONObject by lazy { runCatching { JSONObject(String(bytes)) }.getOrElse { JSONObject() } }
        val token: String? = headers.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        val user: User? = token?.let { tokens[it] }?.let { id -> users.values.firstOrNull { it.id == id } }
        private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(Req(ex)) }
        } catch (e: Exception) {
            err(500, "internal", e.toString())
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun ok(vararg fields: Pair<String, Any?>) = answer(200, "ok" to true, *fields)

    private fun err(status: Int, code: String, error: String, vararg fields: Pair<String, Any?>) =
        answer(status, "ok" to false, "code" to code, "error" to error, *fields)

    private fun answer(status: Int, vararg fields: Pair<String, Any?>): Reply {
        val obj = JSONObject()
        fields.forEach { (k, v) -> obj.put(k, v) }
        return Reply(status, obj.toString().toByteArray())
    }

    private inline fun authed(r: Req, block: (User) -> Reply): Reply =
        r.user?.let(block) ?: err(401, "unauthorized", "Сессия недействительна — войдите снова")

    private fun route(r: Req): Reply {
        val p = r.path
        fun at(method: String, vararg parts: String) =
            r.method == method && p.size == parts.size && parts.indices.all { parts[it] == "*" || parts[it] == p[it] }
        return when {
            at("GET", "v1", "app", "version") -> appVersion()
            at("GET", "v1", "app", "download") -> Reply(200, apk(), "application/vnd.android.package-archive")
            at("GET", "media", "tracks", "*") -> trackAudio(p[2].removeSuffix(".wav"))
            at("GET", "media", "voice", "*") -> voiceAudio[p[2]]?.let { Reply(200, it.first, it.second) } ?: notFound()
            at("POST", "v1", "auth", "request-code") -> requestCode(r)
            at("POST", "v1", "auth", "verify-code") -> verifyCode(r)
            at("GET", "v1", "auth", "me") -> authed(r) { ok("user" to it.json(), "trackCostTokens" to trackCostTokens) }
            at("PATCH", "v1", "auth", "profile") -> authed(r) { updateProfile(r, it) }
            at("POST", "v1", "auth", "logout") -> authed(r) { tokens.remove(r.token.orEmpty()); ok() }
            at("GET", "v1", "tracks") -> feed(r)
            at("GET", "v1", "my-tracks") -> authed(r) { myTracks(it) }
            at("GET", "v1", "favorites") -> authed(r) { u ->
                ok("tracks" to tracksJson(tracks.values.filter { u.id in it.likes && visibleTo(it, u) }.sortedByDescending { it.time() }, u))
            }
            at("POST", "v1", "generate") -> authed(r) { generate(r, it) }
            at("GET", "v1", "jobs", "*") -> authed(r) { pollJob(p[2], it) }
            at("POST", "v1", "tracks", "*", "like") -> authed(r) { toggleLike(p[2], it) }
            at("POST", "v1", "tracks", "*", "publish") -> authed(r) { setPublished(p[2], r, it) }
            at("DELETE", "v1", "tracks", "*") -> authed(r) { deleteTrack(p[2], it) }
            at("GET", "v1", "chat") -> authed(r) { ok(*chatSync(it)) }
            at("PATCH", "v1", "chat", "settings") -> authed(r) { chatSettings(r, it) }
            at("POST", "v1", "chat", "message") -> authed(r) { chatText(r, it) }
            at("POST", "v1", "chat", "voice") -> authed(r) { chatVoice(r, it) }
            at("POST", "v1", "chat", "confirm-brief") -> authed(r) { confirmBrief(r, it) }
            at("POST", "v1", "chat", "messages", "*", "heard") -> authed(r) { u ->
                val m = chat(u).messages.find { it.id == p[3] } ?: return notFound()
                m.voice?.heard = true
                ok()
            }
            at("DELETE", "v1", "chat", "messages", "*") -> authed(r) { u ->
                if (!chat(u).messages.removeIf { it.id == p[3] }) return notFound()
                voiceAudio.remove(p[3])
                ok()
            }
            at("POST", "v1", "chat", "reset") -> authed(r) { chat(it).messages.clear(); ok(*chatSync(it)) }
            else -> notFound()
        }
    }

    private fun notFound() = err(404, "not_found", "Не найдено")

    // ============== app version ==============

    private fun appVersion(): Reply {
        val apk = apk()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        return ok(
            "available" to true, "latestVersionCode" to latestVersionCode, "latestVersionName" to "1.$latestVersionCode",
            "minVersionCode" to minVersionCode, "forceUpdate" to forceUpdate, "changelog" to "Сборка $latestVersionCode",
            "sizeBytes" to apk.size.toLong(), "sha256" to sha, "downloadUrl" to "$baseUrl/v1/app/download",
        )
    }

    /** A zip laid out like an APK (manifest, dex, signature folder) for the current latest version. */
    private fun apk(): ByteArray {
        apkCache?.takeIf { it.first == latestVersionCode }?.let { return it.second }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun entry(name: String, data: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
            entry("AndroidManifest.xml", "package=app.valbefen.music versionCode=$latestVersionCode\n".toByteArray())
            entry("classes.dex", "dex\n035\u0000".toByteArray() + ByteArray(128 * 1024).also { Random(latestVersionCode.toLong()).nextBytes(it) })
            entry("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".toByteArray())
        }
        return out.toByteArray().also { apkCache = latestVersionCode to it }
    }

    // ============== auth ==============

    private fun requestCode(r: Req): Reply {
        val email = r.body.optString("email").trim().lowercase()
        if (!EMAIL.matches(email)) return err(400, "invalid_email", "Некорректный адрес почты")
        val now = System.currentTimeMillis()
        val waitMs = (lastSentAt[email] ?: 0L) + codeCooldownSec * 1000L - now
        if (waitMs > 0) {
            val sec = (waitMs + 999) / 1000
            return err(429, "cooldown", "Новый код можно запросить через $sec с", "retryAfterSec" to sec)
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = Code(code, now, codeAttempts)
        lastSentAt[email] = now
        println("[backend stub] sign-in code for $email: $code")
        return ok("sent" to true, "mailConfigured" to false, "cooldownSec" to codeCooldownSec)
    }

    private fun verifyCode(r: Req): Reply {
        val email = r.body.optString("email").trim().lowercase()
        val c = codes[email] ?: return err(400, "no_code", "Сначала запросите код")
        return when {
            System.currentTimeMillis() - c.issuedAt >= codeLifetimeSec * 1000L ->
                err(400, "code_expired", "Срок действия кода истёк — запросите новый", "attemptsLeft" to 0)
            c.attemptsLeft <= 0 -> err(400, "code_exhausted", "Попытки закончились — запросите новый код", "attemptsLeft" to 0)
            r.body.optString("code").trim() != c.code -> {
                c.attemptsLeft--
                if (c.attemptsLeft == 0) err(400, "code_exhausted", "Попытки закончились — запросите новый код", "attemptsLeft" to 0)
                else err(400, "invalid_code", "Неверный код, осталось попыток: ${c.attemptsLeft}", "attemptsLeft" to c.attemptsLeft)
            }
            else -> {
                codes.remove(email)
                val s = createSession(email)
                ok("token" to s.token, "user" to s.user.json(), "trackCostTokens" to trackCostTokens)
            }
        }
    }

    private fun updateProfile(r: Req, u: User): Reply {
        val name = r.body.optString("displayName").trim()
        if (name.isEmpty()) return err(400, "invalid_name", "Имя не может быть пустым")
        if (name.length > 40) return err(400, "invalid_name", "Имя длиннее 40 символов")
        u.displayName = name
        return ok("user" to u.json())
    }

    private fun User.json() = JSONObject().put("id", id).put("email", email)
        .put("displayName", displayName).put("tokensBalance", tokensBalance)

    // ============== tracks ==============

    private fun TrackRec.time() = if (publishedAt > 0) publishedAt else createdAt
    private fun visibleTo(t: TrackRec, u: User?) = t.publishedAt > 0 || t.ownerId == u?.id

    private fun TrackRec.json(viewer: User?) = JSONObject().put("id", id).put("title", title)
        .put("artist", users.values.firstOrNull { it.id == ownerId }?.displayName ?: "Valbefen")
        .put("ownerId", ownerId).put("isOwner", viewer?.id == ownerId).put("prompt", prompt).put("lyrics", lyrics)
        .put("instrumental", instrumental).put("genre", genre).put("streamUrl", "$baseUrl/media/tracks/$id.wav")
        .put("durationSec", TRACK_SEC).put("likesCount", likes.size).put("isLiked", viewer != null && viewer.id in likes)
        .put("isPublished", publishedAt > 0).put("createdAt", createdAt).put("publishedAt", publishedAt)

    private fun tracksJson(list: List<TrackRec>, viewer: User?) = JSONArray(list.map { it.json(viewer) })

    private fun trackAudio(id: String): Reply {
        if (id !in tracks) return notFound()
        val hz = 220.0 + (id.hashCode() and 0xF) * 30
        return Reply(200, wavBytes(tonePcm(TRACK_SEC * 1000L, hz, id.hashCode())), "audio/wav")
    }

    private fun feed(r: Req): Reply {
        val q = r.query["q"].orEmpty().trim().lowercase()
        val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 100
        val list = tracks.values
            .filter { it.publishedAt > 0 && (q.isEmpty() || listOf(it.title, it.genre, it.prompt).any { f -> q in f.lowercase() }) }
            .sortedWith(compareByDescending<TrackRec> { it.likes.size }.thenByDescending { it.publishedAt })
            .take(limit)
        return ok("tracks" to tracksJson(list, r.user))
    }

    private fun myTracks(u: User) = ok(
        "tracks" to tracksJson(tracks.values.filter { it.ownerId == u.id }.sortedByDescending { it.createdAt }, u),
        "activeJobs" to JSONArray(jobs.values.filter { it.ownerId == u.id && it.status == "generating" }.map { it.json(u) }),
        "tokensBalance" to u.tokensBalance, "trackCostTokens" to trackCostTokens,
    )

    private fun toggleLike(id: String, u: User): Reply {
        val t = tracks[id]?.takeIf { visibleTo(it, u) } ?: return notFound()
        if (!t.likes.remove(u.id)) t.likes += u.id
        return ok("id" to id, "isLiked" to (u.id in t.likes), "likesCount" to t.likes.size, "track" to t.json(u))
    }

    private fun ownTrack(id: String, u: User, block: (TrackRec) -> Reply): Reply {
        val t = tracks[id]?.takeIf { visibleTo(it, u) } ?: return notFound()
        return if (t.ownerId != u.id) err(403, "forbidden", "Это не ваш трек") else block(t)
    }

    private fun setPublished(id: String, r: Req, u: User) = ownTrack(id, u) { t ->
        val publish = r.body.optBoolean("published", t.publishedAt == 0L)
        t.publishedAt = if (!publish) 0L else t.publishedAt.takeIf { it > 0 } ?: System.currentTimeMillis()
        ok("track" to t.json(u))
    }

    private fun deleteTrack(id: String, u: User) = ownTrack(id, u) { tracks.remove(id); ok() }

    // ============== generation ==============

    private fun Job.json(viewer: User?) = JSONObject().put("id", id).put("status", status).put("stage", stage)
        .put("prompt", prompt).put("title", title).put("instrumental", instrumental).put("costTokens", trackCostTokens)
        .put("refunded", refunded).put("createdAt", createdAt).put("error", error)
        .put("track", trackId?.let { tracks[it] }?.json(viewer))

    /** Charges the track cost and starts a job, or answers why not. */
    private fun startJob(u: User, prompt: String, title: String, genre: String, lyrics: String, instrumental: Boolean, done: (Job, Msg) -> Reply): Reply {
        val balance = arrayOf("tokensBalance" to u.tokensBalance, "trackCostTokens" to trackCostTokens)
        if (jobs.values.any { it.ownerId == u.id && it.status == "generating" }) {
            return err(409, "job_running", "Трек уже генерируется — дождитесь его", *balance)
        }
        if (u.tokensBalance < trackCostTokens) {
            return err(402, "insufficient_tokens", "Недостаточно токенов: нужно ${fmt(trackCostTokens)}, на балансе ${fmt(u.tokensBalance)}", *balance)
        }
        u.tokensBalance -= trackCostTokens
        val job = Job(nextId("j"), u.id, prompt, title.ifBlank { titleOf(prompt) }, genre, lyrics, instrumental, System.currentTimeMillis())
        jobs[job.id] = job
        val status = Msg(nextId("m"), "assistant", "generation_status", "Генерирую «${job.title}»", job.createdAt, jobId = job.id)
        chat(u).messages += status
        return done(job, status)
    }

    private fun generate(r: Req, u: User): Reply {
        val prompt = r.body.optString("prompt").trim()
        if (prompt.isEmpty()) return err(400, "empty_prompt", "Опишите, какой нужен трек")
        return startJob(u, prompt, r.body.optString("title").trim(), genreOf(prompt), r.body.optString("lyrics").trim(), r.body.optBoolean("instrumental")) { job, _ ->
            ok("job" to job.json(u), "tokensBalance" to u.tokensBalance, "trackCostTokens" to trackCostTokens)
        }
    }

    private fun pollJob(id: String, u: User): Reply {
        val j = jobs[id] ?: return notFound()
        if (j.ownerId != u.id) return err(403, "forbidden", "Это не ваша задача")
        if (j.status == "generating") advance(j, u)
        return ok("job" to j.json(u), "tokensBalance" to u.tokensBalance, "trackCostTokens" to trackCostTokens)
    }

    private fun advance(j: Job, owner: User) {
        j.polls++
        val statusMsg = chat(owner).messages.find { it.jobId == j.id && it.kind == "generation_status" }
        if (j.polls < jobPollsToFinish) {
            j.stage = STAGES[j.polls.coerceAtMost(STAGES.lastIndex)]
        } else if ("fail" in "${j.prompt} ${j.title}".lowercase()) {
            j.status = "failed"
            j.stage = "failed"
            j.error = "Не удалось создать «${j.title}» — ${fmt(trackCostTokens)} токенов возвращены"
            j.refunded = true
            owner.tokensBalance += trackCostTokens
            statusMsg?.apply { kind = "text"; text = j.error!! }
        } else {
            val t = TrackRec(nextId("t"), owner.id, j.title, j.genre, j.prompt, j.lyrics, j.instrumental, System.currentTimeMillis(), 0L)
            tracks[t.id] = t
            j.trackId = t.id
            j.status = "completed"
            j.stage = "completed"
            statusMsg?.apply { kind = "track"; text = "Трек «${t.title}» готов"; trackId = t.id }
        }
    }

    // ============== producer chat ==============

    private fun chat(u: User) = chats.getOrPut(u.id) { Chat() }

    private fun Brief.json() = JSONObject().put("id", id).put("title", title).put("genre", genre).put("prompt", prompt)
        .put("lyrics", lyrics).put("instrumental", instrumental).put("costTokens", trackCostTokens).put("state", state)

    private fun Msg.json(viewer: User): JSONObject {
        val o = JSONObject().put("id", id).put("role", role).put("kind", kind).put("text", text).put("createdAt", createdAt)
        replyTo?.let { o.put("replyTo", JSONObject().put("id", it.id).put("role", it.role).put("kind", it.kind).put("text", it.text)) }
        voice?.let {
            o.put("voice", JSONObject().put("url", it.url).put("durationSec", it.durationSec)
                .put("waveformB64", it.waveformB64).put("transcript", it.transcript).put("heard", it.heard))
        }
        brief?.let { o.put("brief", it.json()) }
        jobId?.let { jobs[it] }?.let { o.put("jobId", it.id).put("jobStage", it.stage).put("jobStatus", it.status).put("jobError", it.error) }
        trackId?.let { id -> tracks[id]?.let { o.put("track", it.json(viewer)) } ?: o.put("trackDeleted", true) }
        return o
    }

    private fun activeJob(u: User) = jobs.values.lastOrNull { it.ownerId == u.id && it.status == "generating" }
    private fun draftBrief(c: Chat) = c.messages.lastOrNull { it.brief?.state == "pending" }?.brief

    private fun chatSync(u: User): Array<Pair<String, Any?>> {
        val c = chat(u)
        return arrayOf(
            "voiceMode" to c.voiceMode, "fishConfigured" to true,
            "tokensBalance" to u.tokensBalance, "trackCostTokens" to trackCostTokens,
            "messages" to JSONArray(c.messages.takeLast(50).map { it.json(u) }),
            "activeJob" to activeJob(u)?.json(u), "draftBrief" to draftBrief(c)?.json(),
        )
    }

    private fun chatSettings(r: Req, u: User): Reply {
        val mode = r.body.optString("voiceMode", r.body.optString("mode")).trim().lowercase()
        if (mode != "always" && mode != "text") return err(400, "invalid_mode", "Неизвестный режим озвучки")
        chat(u).voiceMode = mode
        return ok("voiceMode" to mode)
    }

    /** The producer's answer: a voice message in mode "always" (audio it serves, transcript = text), else text. */
    private fun producerReply(c: Chat, text: String): Msg {
        val id = nextId("m")
        val voice = if (c.voiceMode == "always") {
            val pcm = tonePcm((600L + text.length * 12).coerceIn(1000, 2000), 180.0, text.length)
            voiceAudio[id] = wavBytes(pcm) to "audio/wav"
            Voice("$baseUrl/media/voice/$id", pcm.size.toDouble() / WAV_RATE, packWaveform(pcm), text, heard = false)
        } else null
        return Msg(id, "assistant", if (voice != null) "voice" else "text", text, System.currentTimeMillis(), voice = voice)
    }

    private fun turn(u: User, userMsg: Msg, assistant: List<Msg>): Reply {
        val c = chat(u)
        c.messages += assistant
        return ok(
            "userMessage" to userMsg.json(u), "assistantMessages" to JSONArray(assistant.map { it.json(u) }),
            "chatCleared" to false, "voiceMode" to c.voiceMode, "fishConfigured" to true,
            "draftBrief" to draftBrief(c)?.json(), "activeJob" to activeJob(u)?.json(u),
            "turnCostTokens" to 0.0, "tokensBalance" to u.tokensBalance, "trackCostTokens" to trackCostTokens,
        )
    }

    private fun chatText(r: Req, u: User): Reply {
        val text = r.body.optString("text").trim()
        if (text.isEmpty()) return err(400, "empty_text", "Пустое сообщение")
        val c = chat(u)
        val replyTo = c.messages.find { it.id == r.body.optString("replyToId") }
        val userMsg = Msg(nextId("m"), "user", "text", text, System.currentTimeMillis(), replyTo)
        c.messages += userMsg
        // A reply to a brief edits it; any other text makes a new brief from the user's words.
        val old = replyTo?.brief
        val brief = Brief(
            nextId("b"),
            title = old?.title ?: titleOf(text),
            genre = genreOf(text).ifEmpty { old?.genre ?: "поп" },
            prompt = if (old != null) "${old.prompt}; $text" else text,
            lyrics = old?.lyrics ?: text.substringAfter("слова:", "").trim(),
            instrumental = listOf("инструментал", "без слов", "instrumental").any { it in text.lowercase() } || old?.instrumental == true,
        )
        c.messages.forEach { m -> m.brief?.takeIf { it.state == "pending" }?.state = "superseded" }
        val answer = if (old != null) {
            "Поправил бриф «${brief.title}»: $text. Подтвердите — и я запущу генерацию за ${fmt(trackCostTokens)} токенов."
        } else {
            "Понял: «$text». Собрал бриф «${brief.title}» (${brief.genre}) — подтвердите, и я запущу генерацию за ${fmt(trackCostTokens)} токенов."
        }
        val now = System.currentTimeMillis()
        return turn(u, userMsg, listOf(producerReply(c, answer), Msg(nextId("m"), "assistant", "brief", brief.title, now, brief = brief)))
    }

    private fun chatVoice(r: Req, u: User): Reply {
        if (r.bytes.isEmpty()) return err(400, "empty_audio", "Пустая запись")
        val c = chat(u)
        val replyId = r.query["replyToId"] ?: r.headers.getFirst("X-Reply-To")
        val wav = readWav(r.bytes)
        val id = nextId("m")
        voiceAudio[id] = r.bytes to (if (wav != null) "audio/wav" else r.headers.getFirst("Content-Type") ?: "audio/mp4")
        // Without PCM to measure, the length is estimated from 64 kbit/s AAC.
        val seconds = wav?.durationSec ?: (r.bytes.size / 8000.0)
        val voice = Voice("$baseUrl/media/voice/$id", seconds, wav?.let { packWaveform(it.pcm) } ?: "", "", heard = true)
        val userMsg = Msg(id, "user", "voice", "", System.currentTimeMillis(), c.messages.find { it.id == replyId }, voice)
        c.messages += userMsg
        val answer = "Послушал ваше голосовое (${fmt(Math.round(seconds * 10) / 10.0)} с). Напишите словами жанр и настроение — соберу бриф."
        return turn(u, userMsg, listOf(producerReply(c, answer)))
    }

    private fun confirmBrief(r: Req, u: User): Reply {
        val c = chat(u)
        val id = r.body.optString("briefId")
        val b = c.messages.mapNotNull { it.brief }.lastOrNull { if (id.isEmpty()) it.state == "pending" else it.id == id }
            ?: return err(404, "brief_not_found", "Бриф не найден")
        if (b.state != "pending") return err(409, "brief_used", "Этот бриф уже не актуален")
        return startJob(u, b.prompt, b.title, b.genre, b.lyrics, b.instrumental) { job, status ->
            b.state = "started"
            ok("job" to job.json(u), "statusMessage" to status.json(u), "tokensBalance" to u.tokensBalance, "trackCostTokens" to trackCostTokens)
        }
    }

    companion object {
        private const val TRACK_SEC = 2
        private val STAGES = listOf("в очереди", "сочиняет", "сводит")
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private val GENRES = listOf("lo-fi", "джаз", "рок", "хип-хоп", "рэп", "электроника", "техно", "хаус", "эмбиент",
            "фолк", "метал", "блюз", "синтвейв", "классика", "поп", "jazz", "rock", "techno", "house", "ambient", "pop")
        private val FILLER = setOf("сделай", "сделайте", "хочу", "нужен", "нужна", "давай", "пожалуйста", "мне", "трек", "песню")

        private fun fmt(x: Double) = if (x % 1.0 == 0.0) x.toLong().toString() else x.toString().replace('.', ',')
        private fun genreOf(text: String) = GENRES.firstOrNull { it in text.lowercase() }.orEmpty()
        private fun titleOf(text: String) = text.split(Regex("[\\s,.!?:;]+"))
            .filter { it.isNotBlank() && it.lowercase() !in FILLER }.take(3).dropLastWhile { it.length <= 3 }.joinToString(" ")
            .take(40).replaceFirstChar { it.uppercase() }.ifBlank { "Новый трек" }

        /** Start command: `[port] [--min-version=N] [--latest-version=N] [--force-update]` (port 8080 by default). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BackendServer(args.firstOrNull { !it.startsWith("--") }?.toInt() ?: 8080)
            args.forEach { a ->
                when {
                    a.startsWith("--min-version=") -> server.minVersionCode = a.substringAfter('=').toInt()
                    a.startsWith("--latest-version=") -> server.latestVersionCode = a.substringAfter('=').toInt()
                    a == "--force-update" -> server.forceUpdate = true
                }
            }
            server.start()
            println("[backend stub] listening on ${server.baseUrl}; sign-in codes are printed here")
        }
    }
}
