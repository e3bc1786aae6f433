/*
 * The start command's runner, not a test: its name matches none of surefire's default patterns, so
 * `mvn test` leaves it out and `mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false`
 * runs it. It starts the backend stand-in, points the app at it (valbefen.apiBase), launches
 * MainActivity under Robolectric and prints what the screen shows (its semantics text tree).
 * Options: -Dvalbefen.run.email=you@example.com signs in with the code the stand-in issued and
 * prints the main screen too; -Dvalbefen.run.minVersion=17 makes the server require that version,
 * so the update screen shows.
 */
package app.valbefen.music

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import app.valbefen.music.ui.AuthStep
import app.valbefen.music.ui.ValbefenViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ShadowMediaRecorderStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMediaRecorderStub::class], qualifiers = "w393dp-h851dp")
class RunApp {
    private val minVersion = System.getProperty("valbefen.run.minVersion")?.toIntOrNull()

    @get:Rule(order = 0)
    val backend = BackendRule().also { rule ->
        minVersion?.let { min ->
            rule.server.minVersionCode = min
            rule.server.latestVersionCode = maxOf(rule.server.latestVersionCode, min)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val vm = ViewModelProvider(compose.activity)[ValbefenViewModel::class.java]
        // Lets the start-up version check answer before the first print.
        if (minVersion != null && minVersion > 16) until { vm.uiState.value.requiredUpdate != null } else Thread.sleep(500)
        show("Запуск")
        val email = System.getProperty("valbefen.run.email")?.takeIf { it.isNotBlank() } ?: return
        if (vm.uiState.value.requiredUpdate != null) return
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText("Получить код").performClick()
        until { vm.uiState.value.auth.step == AuthStep.CODE }
        compose.onNode(hasSetTextAction()).performTextInput(backend.server.lastCodeFor(email).orEmpty())
        until { vm.uiState.value.isAuthenticated && !vm.uiState.value.isFeedLoading }
        show("После входа ($email)")
    }

    /** Waits for an answer from the stand-in: idling runs the coroutines it resumes on the main thread. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(30_000) {
        compose.waitForIdle()
        condition()
    }

    private fun show(title: String) {
        compose.waitForIdle()
        println("===== $title =====")
        println(compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
    }
}
