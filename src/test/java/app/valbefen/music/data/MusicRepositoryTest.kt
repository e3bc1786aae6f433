/*
 * The repository's own rules and error paths that the jobs rest on: sign-in refusals (cooldown,
 * wrong and exhausted codes), how a non-2xx reply, a 200 without ok and entries without an id are
 * read, and the two calls no screen makes (startGeneration, resetChat). Against the backend
 * stand-in, or a few-line JDK server for the answers the stand-in never gives. Plain JUnit: the
 * repository needs no Android classes, and org.json comes from android-all.
 */
package app.valbefen.music.data

import app.valbefen.music.BackendRule
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test

/**
 * Runs without the Robolectric runner. BackendRule is signed out here, so it never calls
 * ApplicationProvider.
 */
class MusicRepositoryTest {
    @get:Rule
    val backend = BackendRule()

    private var token: String? = null
    /**
     * The repository is built before any rule or fixedServer sets valbefen.apiBase. The tests rely
     * on it reading the base on each call. The token supplier reads the token field lazily, so
     * signIn takes effect afterwards.
     */
    private val repo = MusicRepository("test-device") { token }
    private var fixed: HttpServer? = null

    @After
    fun stopFixedServer() {
        // Frees the JDK server's port after each test; stop(0) waits for no exchanges to finish.
        fixed?.stop(0)
    }

    private fun signIn() {
        // Creates the session directly on the BackendServer and hands its token to the repository
        // through the supplier.
        token = backend.server.createSession(backend.email).token
    }

    /** Serves each path's fixed (status, body) and points the repository at it. */
    private fun fixedServer(vararg replies: Pair<String, Pair<Int, String>>) {
        // Port 0 lets the OS pick a free port; address.port reads it after binding.
        fixed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (status, body) = replies.toMap()[ex.requestURI.path] ?: (404 to "")
                val bytes = body.toByteArray()
                // A length of -1 tells HttpExchange to send no body, so empty bodies go out with
                // none.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
            // Replaces the base that BackendRule set. BackendRule clears the property after the
            // test.
            System.setProperty("valbefen.apiBase", "http://127.0.0.1:${address.port}")
        }
    }

    /**
     * Returns the IOException's message, or null when the block completes. Other exceptions
     * propagate and fail the test.
     */
    private suspend fun ioError(block: suspend () -> Unit): String? =
        try {
            block()
            null
        } catch (e: IOException) {
            e.message
        }

    @Test
    fun signInRefusesRepeatWrongAndExhaustedCodes() = runBlocking<Unit> {
        backend.server.codeAttempts = 2
        val sent = repo.requestEmailCode(" Ann@Example.com ")
        assertTrue(sent.ok && sent.sent && !sent.mailConfigured)
        assertEquals(60, sent.cooldownSec)
        val again = repo.requestEmailCode("ann@example.com")
        assertFalse(again.ok)
        assertEquals("cooldown", again.code)
        // A second request inside the 60 s cooldown is refused with a positive retry wait.
        assertTrue(again.retryAfterSec in 1..60)

        val code = backend.server.lastCodeFor("ann@example.com")!!
        // Shifts the real code by one and keeps six digits. For example, "004512" becomes "004513"
        // and "999999" wraps to "000000".
        val wrong = "%06d".format((code.toInt() + 1) % 1_000_000)
        val first = repo.verifyEmailCode("ann@example.com", wrong)
        // With codeAttempts = 2, the first wrong code leaves 1 attempt.
        assertEquals(listOf(false, 1, "invalid_code"), listOf(first.ok, first.attemptsLeft, first.code))
        assertEquals("Неверный код, осталось попыток: 1", first.error)
        val last = repo.verifyEmailCode("ann@example.com", wrong)
        assertEquals(listOf(0, "code_exhausted"), listOf(last.attemptsLeft, last.code))
        // Once the code is exhausted, even the right code is refused.
        assertEquals("code_exhausted", repo.verifyEmailCode("ann@example.com", code).code)
    }

    @Test
    fun nonSuccessStatusThrowsServerTextOrStatusFallback() = runBlocking<Unit> {
        signIn()
        // Picks a track the user doesn't own. Changing its publication must throw with the
        // server's own message.
        val foreign = repo.fetchFeedTracks().first { !it.isOwner }
        assertEquals("Это не ваш трек", ioError { repo.setPublished(foreign.id, false) })

        // The 500 has an empty body and the 403 has only "{}". Neither carries a message, so each
        // falls back to text built from the status. The chat call reports its failure in the
        // result instead of throwing.
        fixedServer("/v1/my-tracks" to (500 to ""), "/v1/tracks/t1/publish" to (403 to "{}"), "/v1/chat/message" to (502 to ""))
        assertEquals("Сервер вернул HTTP 500", ioError { repo.fetchMyTracks() })
        assertEquals("Не удалось изменить публикацию (HTTP 403)", ioError { repo.setPublished("t1", true) })
        val turn = repo.sendChatText("привет")
        assertEquals(false to "Ошибка ответа продюсера (HTTP 502)", turn.ok to turn.error)
    }

    @Test
    fun okMissingFromA200IsAFailure() = runBlocking<Unit> {
        fixedServer(
            "/v1/auth/request-code" to (200 to """{"sent":true}"""),
            "/v1/chat" to (200 to """{"messages":[]}"""),
            "/v1/generate" to (200 to """{"job":{"id":"j1"},"tokensBalance":90.5}"""),
        )
        // Without "ok", a 200 is a failure. requestEmailCode returns it as an error, fetchChat
        // throws, and startGeneration returns ok = false while still parsing the job id and
        // balance.
        assertEquals("Не удалось отправить код (HTTP 200)", repo.requestEmailCode("a@b.cd").error)
        assertEquals("Не удалось загрузить чат (HTTP 200)", ioError { repo.fetchChat() })
        val start = repo.startGeneration("джаз", "", "", true)
        assertEquals(listOf(false, "j1", 90.5), listOf(start.ok, start.job?.id, start.tokensBalance))
    }

    @Test
    fun entriesWithoutIdAreDropped() = runBlocking<Unit> {
        fixedServer(
            "/v1/tracks" to (200 to """{"tracks":[{"title":"Без id"},{"id":"t1","title":"Есть"}]}"""),
            "/v1/chat" to (200 to """{"ok":true,"messages":[{"text":"без id"},{"id":"m1"}],"activeJob":{"status":"x"},"draftBrief":{"title":"y"}}"""),
        )
        // The track without an id is dropped. Chat messages follow the same rule, and the partial
        // activeJob and draftBrief objects come back as null.
        assertEquals(listOf("t1"), repo.fetchFeedTracks().map { it.id })
        val chat = repo.fetchChat()
        assertEquals(listOf("m1"), chat.messages.map { it.id })
        assertNull(chat.activeJob)
        assertNull(chat.draftBrief)
    }

    @Test
    fun startGenerationChargesTheCostThenRefusesASecondJob() = runBlocking<Unit> {
        signIn()
        // Brief and title are trimmed, so the title is "Утро". The result carries a 90.5 balance
        // and a 9.5 cost.
        val started = repo.startGeneration(" спокойный джаз ", " Утро ", "", true)
        assertTrue(started.ok)
        assertEquals(listOf("Утро", 90.5, 9.5), listOf(started.job?.title, started.tokensBalance, started.trackCostTokens))
        // A second start while the first job runs is refused with "job_running".
        val second = repo.startGeneration("ещё один", "", "", false)
        assertEquals(listOf(false, "job_running", "Трек уже генерируется — дождитесь его"), listOf(second.ok, second.code, second.error))
    }

    @Test
    fun resetChatClearsTheDialogue() = runBlocking<Unit> {
        signIn()
        assertTrue(repo.sendChatText("хочу джаз").ok)
        // One text turn is enough to create a draft brief on the server.
        assertTrue(repo.fetchChat().draftBrief != null)
        val reset = repo.resetChat()
        assertTrue(reset.messages.isEmpty())
        assertNull(reset.draftBrief)
        // The server too must return an empty chat after the reset, not only the reset's reply.
        assertTrue(repo.fetchChat().messages.isEmpty())
    }
}
