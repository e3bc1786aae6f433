/*
 * JUnit rule shared by the app's tests: starts a fresh backend stand-in (stubs.BackendServer) for
 * each test, points the app at it through the valbefen.apiBase property and stops it afterwards.
 * With signedIn = true it also creates a user on the server and saves that session in the app's
 * store before the activity rule (a higher order) launches MainActivity.
 */
package app.valbefen.music

import androidx.test.core.app.ApplicationProvider
import app.valbefen.music.data.FavoritesStore
import org.junit.rules.ExternalResource
import stubs.BackendServer

class BackendRule(
    private val signedIn: Boolean = false,
    val email: String = "listener@example.com",
) : ExternalResource() {
    /** Created with the rule, so a test can change its settings before the rule starts it. */
    val server = BackendServer()
    var session: BackendServer.Session? = null
        private set

    override fun before() {
        server.start()
        System.setProperty("valbefen.apiBase", server.baseUrl)
        if (signedIn) {
            val s = server.createSession(email)
            FavoritesStore(ApplicationProvider.getApplicationContext())
                .saveSession(s.token, s.user.id, s.user.email, s.user.displayName, s.user.tokensBalance)
            session = s
        }
    }

    override fun after() {
        server.stop()
        System.clearProperty("valbefen.apiBase")
    }
}
