/*
 * The producer chat's jobs (J8-J10) through MainActivity against the backend and microphone
 * stand-ins: a text turn with the producer's brief, reply and delete, a recorded voice message sent
 * and played, and a confirmed brief polled to the finished track.
 */
package app.valbefen.music

import android.Manifest
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import app.valbefen.music.data.ChatVoiceAttachment
import app.valbefen.music.ui.TelegramVoiceBubbleContent
import app.valbefen.music.ui.ValbefenViewModel
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config
import stubs.ShadowMediaRecorderStub

/**
 * ShadowMediaRecorderStub takes the place of the platform MediaRecorder, so voice recording can
 * run under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMediaRecorderStub::class])
class ProducerChatTest {
    @get:Rule(order = 0)
    val backend = BackendRule(signedIn = true)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(compose.activity)[ValbefenViewModel::class.java]
    private val state get() = vm.uiState.value
    /**
     * The chat's lazy list is the node with a scroll-to-index action. onNode requires exactly one
     * such node on screen.
     */
    private val list get() = compose.onNode(hasScrollToIndexAction())

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { condition() }

    @Before
    fun openChat() {
        // RECORD_AUDIO is granted before anything runs, so the record button works without a
        // permission prompt.
        Shadows.shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Waits for the "Создать" tab, opens it, and waits for the chat to finish loading.
        waitFor { compose.onAllNodesWithText("Создать").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Создать").performClick()
        waitFor { !state.isChatLoading }
    }

    /**
     * Types into the single text field and taps send. It then waits until sending is done and some
     * message carries a brief in state "pending", so every message sent through here must produce
     * a pending brief.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Отправить").performClick()
        waitFor { !state.isChatSending && state.chatMessages.any { it.brief?.state == "pending" } }
    }

    @Test
    fun textTurnInTextModeGetsTheProducersBrief() {
        // After the tap the mode control must read "Текст". The test then checks that sending in
        // this mode creates no voice message.
        compose.onNodeWithText("Голос").performClick()
        compose.onNodeWithText("Текст").assertExists()
        send("спокойный джаз для утра")
        // performScrollToNode brings lazily composed items into view and fails if they never
        // appear.
        list.performScrollToNode(hasText("Собрал бриф", substring = true))
        list.performScrollToNode(hasText("Подтвердить"))
        compose.onNodeWithText("Изменить").assertExists()
        assertTrue(state.chatMessages.none { it.kind == "voice" })
    }

    @Test
    fun replyToTheBriefThenDeleteTheReply() {
        send("рок о дороге")
        // The newest message of kind "brief". Its id is what the reply must point to.
        val brief = state.chatMessages.last { it.kind == "brief" }
        // A long press on the brief's title card opens the message menu.
        compose.onNodeWithText("Рок о дороге").performScrollTo().performTouchInput { longClick() }
        compose.onNodeWithText("Ответить").performClick()
        compose.onNodeWithContentDescription("Отменить ответ").assertExists()
        send("добавь скрипку")
        val reply = state.chatMessages.last { it.role == "user" }
        // The reply's replyTo id must equal the brief's id.
        assertEquals(brief.id, reply.replyTo?.id)

        list.performScrollToNode(hasText("добавь скрипку"))
        compose.onNodeWithText("добавь скрипку").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить").performClick()
        waitFor { state.chatMessages.none { it.id == reply.id } }
        // The deleted reply must also be gone from the chat the server returns.
        assertTrue(runBlocking { vm.repository.fetchChat() }.messages.none { it.id == reply.id })
    }

    @Test
    fun recordedVoiceMessageIsSentAndTheAnswerPlayed() {
        // Press and hold: the finger goes down and stays down until up() below. The 700 ms
        // real-time sleep gives the recording some length.
        compose.onNodeWithContentDescription("Записать голосовое").performTouchInput { down(center) }
        waitFor { state.isRecordingVoice }
        Thread.sleep(700)
        compose.onNodeWithContentDescription("Записать голосовое").performTouchInput { up() }
        // Expects two voice messages confirmed by the server, the user's and the answer. Ids
        // starting with "local_" are excluded, so placeholders that are not yet confirmed do not
        // count.
        waitFor { !state.isChatSending && state.chatMessages.count { it.kind == "voice" && !it.id.startsWith("local_") } == 2 }
        val mine = state.chatMessages.first { it.role == "user" }
        // The user's own voice file, fetched from its URL, must hold more than 512 bytes.
        assertTrue(URL(mine.voice!!.url).readBytes().size > 512)

        // The last "Воспроизвести" button is expected to belong to the answer. The wait then needs
        // that message to be current and marked heard.
        compose.onAllNodesWithContentDescription("Воспроизвести").onLast().performClick()
        val answer = state.chatMessages.last()
        waitFor { state.currentVoiceMessageId == answer.id && state.chatMessages.last().voice!!.heard }
        // Speed cycles from "1x" to "1.5x".
        compose.onNodeWithText("1x").performClick()
        compose.onNodeWithText("1.5x").assertExists()
    }

    @Test
    fun seekOnAPlayingVoiceMessageUsesTheLengthThePlayerReportsLater() {
        // State-backed, so assigning it below recomposes the bubble with the new length.
        var playerDurationMs by mutableLongStateOf(0L)
        var seekedMs = -1L
        // setContent replaces MainActivity's screen with the bubble alone, on the UI thread.
        compose.runOnUiThread {
            compose.activity.setContent {
                Box(Modifier.testTag("bubble")) {
                    TelegramVoiceBubbleContent(
                        voice = ChatVoiceAttachment("voice.wav", durationSec = 0f, waveformB64 = ""),
                        isOutgoing = false, isActive = true, isPlaying = true, isLoading = false,
                        positionMs = 0L, durationMs = playerDurationMs, speed = 1f,
                        onTogglePlay = {}, onSeekTo = { seekedMs = it }, onCycleSpeed = {},
                    )
                }
            }
        }
        // The waveform runs from the 42 dp play button plus 10 dp to the bubble's end, above the time.
        val bubble = compose.onNodeWithTag("bubble").fetchSemanticsNode().boundsInRoot
        // With durationMs 0 the bubble is expected to show "0:01". The first seek below resolves
        // against that length.
        val time = compose.onNodeWithText("0:01").fetchSemanticsNode().boundsInRoot
        val density = compose.activity.resources.displayMetrics.density
        // In bubble coordinates, x is halfway between 52 dp and the bubble's right edge. At
        // density 1 with a 300 dp bubble, (300 + 52) / 2 = 176. y is 14 dp above the time label's
        // top.
        val middle = Offset((bubble.right - bubble.left + 52 * density) / 2, time.top - 14 * density - bubble.top)
        // A seek before the player knows the length, then one after it reports 4 s.
        compose.onNodeWithTag("bubble").performTouchInput { click(middle) }
        // The middle of the waveform over a 1 s length gives 500 ms, within 20 ms.
        assertEquals(500.0, seekedMs.toDouble(), 20.0)
        playerDurationMs = 4000L
        // Assigning 4000 recomposes the bubble, and the time label must follow to "0:04".
        compose.onNodeWithText("0:04").assertExists()
        compose.onNodeWithTag("bubble").performTouchInput { click(middle) }
        // The same tap now resolves against 4 s, so the middle gives 2000 ms, within 50 ms.
        assertEquals(2000.0, seekedMs.toDouble(), 50.0)
    }

    @Test
    fun confirmedBriefIsPolledToTheFinishedTrack() {
        // The job is set to finish after two status polls.
        backend.server.jobPollsToFinish = 2
        send("электроника для бега")
        compose.onNodeWithText("Подтвердить").performScrollTo().performClick()
        waitFor { state.activeJob != null }
        // The balance must show in this exact form, with a decimal comma, once the job starts.
        compose.onNodeWithText("90,5 ток.").assertExists()
        // Each poll waits two seconds on the main looper's clock.
        repeat(20) {
            if (state.activeJob != null) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                Thread.sleep(100)
            }
        }
        waitFor { state.activeJob == null }
        // The finished-track message must be in the list, with its "Слушать трек" button.
        list.performScrollToNode(hasText("Трек «Электроника для бега» готов"))
        compose.onNodeWithContentDescription("Слушать трек").assertExists()
    }
}
