/*
 * The ViewModel's own rules that the screen tests don't reach, through the real repository against
 * the backend stand-in: the start's session check (401 signs out, a network error keeps the
 * session), the feed order after a like (likes, then time), a search cancelled by further typing
 * shows no error, and sign-out drops a generating job and the reply target.
 */
package app.valbefen.music.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.valbefen.music.BackendRule
import app.valbefen.music.data.FavoritesStore
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ValbefenViewModelTest {
    @get:Rule
    val backend = BackendRule(signedIn = true)

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Runs the main looper, its clock 10 ms on a turn, until [done], for at most 10 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Runs what the looper has now for 300 ms of real time, without moving its clock. */
    private fun settle() = repeat(30) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }

    private fun loaded() = ValbefenViewModel(app).also { vm -> until { vm.uiState.value.feedTracks.size == 4 } }

    @Test
    fun startSignsOutOn401AndKeepsTheSessionOnANetworkError() {
        val store = FavoritesStore(app)
        store.saveSession("stale-token", "u1", "old@example.com")
        val rejected = ValbefenViewModel(app)
        assertTrue(rejected.uiState.value.isAuthenticated)
        until { !rejected.uiState.value.isAuthenticated }
        assertNull(store.loadSession())

        store.saveSession("stale-token", "u1", "old@example.com")
        System.setProperty("valbefen.apiBase", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val offline = ValbefenViewModel(app)
        until { offline.uiState.value.feedError != null }
        settle()
        assertTrue(offline.uiState.value.isAuthenticated)
        assertNotNull(store.loadSession())
    }

    @Test
    fun aLikeReordersTheFeedByLikesThenTime() {
        val vm = loaded()
        vm.toggleLike(vm.uiState.value.feedTracks.first { it.title == "Кофе и джаз" })
        val order = listOf("Кофе и джаз", "Ночной трамвай", "Северный ветер", "Неон")
        until { vm.uiState.value.feedTracks.map { it.title } == order && vm.uiState.value.likedTracks.size == 1 }
        assertEquals(listOf(2, 2, 1, 0), vm.uiState.value.feedTracks.map { it.likesCount })
    }

    @Test
    fun typingOnWhileASearchRunsShowsNoError() {
        val vm = loaded()
        vm.onQueryChanged("дж")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)) // the debounce ends: "дж" is fetched
        vm.onQueryChanged("джаз") // and cancelled while in flight
        settle()
        assertNull(vm.uiState.value.feedError)
        until { vm.uiState.value.feedTracks.map { it.title } == listOf("Кофе и джаз") }
        assertNull(vm.uiState.value.feedError)
    }

    @Test
    fun signOutDropsAGeneratingJobAndTheReplyTarget() {
        val vm = loaded()
        runBlocking { vm.repository.startGeneration("спокойный эмбиент", "Тишина", "", true) }
        vm.refreshAll()
        until { vm.uiState.value.activeJob?.status == "generating" && vm.uiState.value.chatMessages.isNotEmpty() }
        vm.setChatReplyTo(vm.uiState.value.chatMessages.last())
        vm.logout()
        until { !vm.uiState.value.isAuthenticated }
        assertNull(vm.uiState.value.activeJob)
        assertNull(vm.uiState.value.chatReplyTo)
    }
}
