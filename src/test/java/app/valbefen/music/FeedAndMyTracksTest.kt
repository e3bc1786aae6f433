/*
 * The feed and my-tracks jobs through MainActivity against the backend stand-in, signed in: search
 * and the whole feed again, play then stop, like then unlike, and an own track published, then
 * deleted by swipe after the confirmation.
 */
package app.valbefen.music

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import app.valbefen.music.data.MusicRepository
import app.valbefen.music.ui.ValbefenViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h900dp") // tall enough for the whole seeded feed
class FeedAndMyTracksTest {
    @get:Rule(order = 0)
    val backend = BackendRule(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each read fetches the activity's ValbefenViewModel and its current uiState value. Lambdas
     * passed to waitUntil therefore see fresh state on every poll rather than a snapshot taken
     * once.
     */
    private val state get() = ViewModelProvider(compose.activity)[ValbefenViewModel::class.java].uiState.value

    /**
     * Polls for up to 10 s until "a node with exactly this text exists" equals shown, so shown =
     * false waits for the text to disappear. onAllNodesWithText is used because it returns an
     * empty list on no match, where onNodeWithText would fail.
     */
    private fun waitFor(text: String, shown: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown
    }

    /**
     * Every test starts here. The feed must hold the four tracks this class expects and no load
     * may be in flight, so clicks never land on a partial list.
     */
    private fun feedLoaded() = compose.waitUntil(10_000) { state.feedTracks.size == 4 && !state.isFeedLoading }

    @Test
    fun searchWhileTypingAndOnSubmitThenTheWholeFeed() {
        feedLoaded()
        val search = compose.onNodeWithContentDescription("Поиск треков")
        // Typing alone filters the feed, with no IME submit: "Ночной трамвай" must drop out while
        // "Кофе и джаз" stays.
        search.performTextInput("джаз")
        waitFor("Ночной трамвай", shown = false)
        compose.onNodeWithText("Кофе и джаз").assertExists()
        search.performTextClearance()
        search.performTextInput("север")
        // The second query is submitted with the IME action. The test then waits for the match to
        // appear and the jazz track to leave.
        search.performImeAction()
        waitFor("Северный ветер")
        waitFor("Кофе и джаз", shown = false)
        search.performTextClearance()
        // An empty query must bring back all four titles.
        listOf("Ночной трамвай", "Северный ветер", "Кофе и джаз", "Неон").forEach { waitFor(it) }
    }

    @Test
    fun playThenStop() {
        feedLoaded()
        // Index 0 is the first "Играть" button in the semantics tree. The assertion below ties it
        // to feedTracks[0].
        compose.onAllNodesWithContentDescription("Играть")[0].performClick()
        compose.onNodeWithContentDescription("Стоп").assertExists()
        // Either flag is accepted, since the player may still be buffering when the check runs.
        compose.waitUntil(10_000) { state.isPlaying || state.isBuffering }
        assertEquals(state.feedTracks[0].id, state.currentTrackId)
        compose.onNodeWithContentDescription("Стоп").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Стоп").fetchSemanticsNodes().isEmpty() }
        // Both values are compared as one Pair, so a failure reports the track id and the playing
        // flag together.
        assertEquals(null to false, state.currentTrackId to state.isPlaying)
    }

    @Test
    fun likeThenUnlikeMovesTheCount() {
        feedLoaded()
        // Matches the "Нравится" control whose sibling carries the title, which picks that card's
        // button out of the four. Its text is the like count, 2 at the start.
        val like = compose.onNode(hasContentDescription("Нравится") and hasAnySibling(hasText("Ночной трамвай")))
        like.assertIsOff().assertTextEquals("2")
        like.performClick()
        // Waits on the server's count, read through a separate repository, rather than on the UI.
        // The assertions after it then check that the card caught up with the server.
        compose.waitUntil(5_000) { backendLikes() == 3 }
        like.assertIsOn().assertTextEquals("3")
        assertEquals(listOf("Ночной трамвай"), state.likedTracks.map { it.title })
        like.performClick()
        // Unliking must restore the server count to 2 and also empty the local liked list.
        compose.waitUntil(5_000) { backendLikes() == 2 && state.likedTracks.isEmpty() }
        like.assertIsOff().assertTextEquals("2")
    }

    /**
     * The search "трамвай" must return exactly one track, since single() throws on zero or
     * several.
     */
    private fun backendLikes() = runBlocking { repository().fetchFeedTracks("трамвай") }.single().likesCount

    /**
     * The token supplier reads the rule's session at each call, so requests carry the signed-in
     * user's token.
     */
    private fun repository() = MusicRepository("test") { backend.session?.token }

    @Test
    fun publishThenDeleteAfterTheConfirmation() {
        feedLoaded()
        // An own track, generated through the stand-in after the first load, so only the pull
        // to refresh brings it.
        runBlocking {
            val repo = repository()
            // The third argument is empty and the fourth is true. job!! fails the test if the
            // server starts no job, and the three status polls drive that job on the server before
            // the UI looks for it.
            val job = repo.startGeneration("лёгкий эмбиент для сна", "Тихая гавань", "", true).job!!
            repeat(3) { repo.fetchJobStatus(job.id) }
        }
        compose.onNodeWithText("Мои треки").performClick()
        // Pull to refresh: a 600 px drag down, starting 200 px above the screen's centre.
        compose.onRoot().performTouchInput { swipeDown(startY = centerY - 200f, endY = centerY + 400f) }
        waitFor("Тихая гавань")
        // The publish switch starts off. After the click the test waits until the feed state holds
        // the track, then checks that the switch reads as on.
        compose.onNodeWithText("Опубликовать в ленте").assertIsOff().performClick()
        compose.waitUntil(5_000) { state.feedTracks.any { it.title == "Тихая гавань" } }
        compose.onNodeWithText("Опубликован в ленте").assertIsOn()
        // Swipes the card left across the whole screen, then confirms.
        val y = compose.onNodeWithText("Тихая гавань").fetchSemanticsNode().boundsInRoot.center.y
        // The swipe runs over 400 ms from 20 px inside the right edge to 20 px from the left, at
        // the card's vertical centre.
        compose.onRoot().performTouchInput { swipe(Offset(width - 20f, y), Offset(20f, y), 400) }
        compose.onNodeWithText("Удалить трек?").assertExists()
        compose.onNodeWithText("Удалить").performClick()
        // After the confirmation, My tracks must be empty and the feed back to its four tracks.
        compose.waitUntil(5_000) { state.myTracks.isEmpty() && state.feedTracks.size == 4 }
        waitFor("Тихая гавань", shown = false)
    }
}
