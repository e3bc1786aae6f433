/*
 * MainActivity's own jobs, run the way a user runs them, against the backend stand-in: sign-in by
 * the emailed code (with a wrong code first), the theme kept for the next launch, a required update
 * downloaded, checked and handed to the installer, a rename and log out.
 */
package app.valbefen.music

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.valbefen.music.data.FavoritesStore
import app.valbefen.music.ui.AuthStep
import app.valbefen.music.ui.ValbefenViewModel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launches MainActivity against the stand-in; signedIn saves a session first. */
abstract class MainActivityTestBase(signedIn: Boolean) {
    /**
     * Order 0 wraps order 1, so the server runs and any session is saved before MainActivity
     * launches. With the orders swapped, the activity would start without a backend.
     */
    @get:Rule(order = 0)
    val backend = BackendRule(signedIn = signedIn)

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    val vm get() = ViewModelProvider(compose.activity)[ValbefenViewModel::class.java]
    /**
     * Like vm, this is read afresh on each access, so conditions polled in until see the latest
     * state.
     */
    val state get() = vm.uiState.value

    /** Idling runs the coroutines that the stand-in's answers resume on the main thread. */
    fun until(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Idling inside the condition runs the work queued on the main thread before each check.
        // The wait allows 30 s in all.
        compose.waitForIdle()
        condition()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivitySignInTest : MainActivityTestBase(signedIn = false) {
    @Test
    fun signsInWithTheIssuedCodeAfterAWrongOne() {
        val email = "new@example.com"
        compose.onNodeWithText("Вход в Valbefen").assertExists()
        // hasSetTextAction matches here because each auth step shows a single text field, first
        // the email and then the code. onNode throws if more than one field matches.
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText("Получить код").performClick()
        until { state.auth.step == AuthStep.CODE }
        // Reads the code the BackendServer issued for this email; !! fails the test when none was
        // issued.
        val code = backend.server.lastCodeFor(email)!!

        // Picks a code sure to differ from the real one: "111111" when the issued code is
        // "000000", and "000000" otherwise.
        compose.onNode(hasSetTextAction()).performTextReplacement(if (code == "000000") "111111" else "000000")
        // A count of exactly 1 means one rejected attempt was registered. The error text from
        // state must then be on screen.
        until { state.auth.otpShakeCounter == 1 }
        compose.onNodeWithText(state.auth.error!!).assertExists()
        assertFalse(state.isAuthenticated)

        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        until { state.isAuthenticated }
        compose.onNodeWithText("Мои треки").assertExists()
        // The session must be persisted with the signed-in email, not just held in memory.
        assertEquals(email, FavoritesStore(app).loadSession()?.email)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MainActivityTestBase(signedIn = true) {
    @Test
    fun themeToggleIsKeptForTheNextLaunch() {
        // Dark theme is the expected starting value for a signed-in launch.
        assertTrue(state.isDarkTheme)
        compose.onNodeWithContentDescription("Сменить тему").performClick()
        until { !state.isDarkTheme }
        // The second activity has its own ViewModelStore and so a new ViewModel. Light theme there
        // can only come from what the first one stored. use closes the scenario afterwards.
        ActivityScenario.launch(MainActivity::class.java).use { second ->
            second.onActivity { a ->
                assertFalse(ViewModelProvider(a)[ValbefenViewModel::class.java].uiState.value.isDarkTheme)
            }
        }
    }

    @Test
    fun requiredUpdateIsDownloadedCheckedAndHandedToTheInstaller() {
        // With both codes at 17 the server requires version 17. The check is started directly
        // instead of waiting for the start-up one.
        backend.server.latestVersionCode = 17
        backend.server.minVersionCode = 17
        vm.checkForAppUpdate()
        until { state.requiredUpdate != null }
        compose.onNodeWithText("Требуется обновление").assertExists()
        compose.onNodeWithText("Скачать обновление").performClick()

        var intent: Intent? = null
        // nextStartedActivity removes and returns the next intent the app started. also keeps it
        // in intent, so the loop ends as soon as one appears.
        until { shadowOf(app).nextStartedActivity?.also { intent = it } != null }
        assertEquals(Intent.ACTION_VIEW, intent!!.action)
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        assertEquals("app.valbefen.music.fileprovider", intent!!.data!!.authority)
        // The installer reads the APK through this FileProvider URI, so the read grant flag must
        // be set.
        assertTrue(intent!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(state.downloadedUpdateFilePath!!)
        assertEquals(File(app.cacheDir, "updates"), apk.parentFile)
        // Hashes the downloaded file the same way AppUpdater does, as a lowercase hex SHA-256. The
        // result must equal the digest the server announced.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(state.requiredUpdate!!.sha256, sha)
        compose.onNodeWithText("Установить").assertExists()
    }

    @Test
    fun renameShowsTheRuleThenSaves() {
        compose.onNodeWithContentDescription("Изменить имя").performClick()
        // Limited to a text field inside a dialog, so no field elsewhere on the screen can match.
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextReplacement("Я")
        compose.onNodeWithText("Сохранить").performClick()
        // A one-character name must show the length rule. The next step then checks that a valid
        // name saves.
        compose.onNodeWithText("Минимум 2 символа").assertExists()

        field.performTextReplacement("Новое имя")
        compose.onNodeWithText("Сохранить").performClick()
        until { state.userDisplayName == "Новое имя" }
        compose.onNode(isDialog()).assertDoesNotExist()
        compose.onNodeWithText("Новое имя").assertExists()
        // The new name must show on screen and also be stored on the server for this user.
        assertEquals("Новое имя", backend.server.user(backend.email)?.displayName)
    }

    @Test
    fun logoutEndsTheSessionOnTheServerThenLocally() {
        compose.onNodeWithContentDescription("Выйти").performClick()
        until { !state.isAuthenticated }
        compose.onNodeWithText("Вход в Valbefen").assertExists()
        assertNull(FavoritesStore(app).loadSession())
        // The email stays in the auth state after logout, so the sign-in screen can reuse it.
        assertEquals(backend.email, state.auth.email)
        // A raw request with the old bearer token, outside the repository, must now get 401. This
        // proves the session ended on the server, not only locally.
        val me = URL("${backend.server.baseUrl}/v1/auth/me").openConnection() as HttpURLConnection
        me.setRequestProperty("Authorization", "Bearer ${backend.session!!.token}")
        assertEquals(401, me.responseCode)
    }
}
