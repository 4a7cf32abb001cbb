/*
 * Runs Robolectric UI tests on MainActivity against a stub server that is started before each test
 * and stopped after it. The tests cover signing in and out, deleting avatars and uploading one
 * through the photo picker and the cropper, and moving the primary mark through the profile
 * client. The rule's test dispatcher does not advance on its own. waitForText therefore moves the
 * compose clock forward on every poll, and answer feeds activity results by hand. Session
 * persistence is checked by building a fresh container that bootstraps from the saved token store.
 */
package ev.mana.launcher

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.canhub.cropper.CropImage
import ev.mana.core.auth.AuthStatus
import ev.mana.stubserver.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Waits for a text (or, [gone], for it to go). Each look advances the compose clock: with a StandardTestDispatcher
 * nothing else runs the effects' queued resumptions and delays.
 */
fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false, gone: Boolean = false) = waitUntil(10_000) {
    // Each poll moves virtual time forward by 100 ms, so a 2 s polling delay in the UI needs about
    // twenty polls. The 10 000 ms limit is real time, not virtual time.
    mainClock.advanceTimeBy(100)
    // With gone = false the wait ends once at least one node matches; with gone = true it ends
    // once none do.
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() == gone
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class], qualifiers = "h2000dp")
class AccountProfileTest {
    // Effects resume on the main thread as in the app (the default unconfined dispatcher resumes network
    // results on IO threads, racing a sheet's first composition); h2000dp: half-open sheets show every button.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher(TestCoroutineScheduler()))
    /**
     * Assigned in setUp before each test and stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before fun setUp() { server = startStubs() }

    @After fun tearDown() = stopStubs(server)

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Types into the fields found by their labels and taps the button. It does not wait, so
     * callers wait for the outcome text.
     */
    private fun signIn(email: String, password: String) {
        rule.onNodeWithText("E-Mail").performTextInput(email)
        rule.onNodeWithText("Passwort").performTextInput(password)
        rule.onNodeWithText("Anmelden").performClick()
    }

    /** A new container restores the session saved through ManaTokenStore, as after a restart. */
    private fun restoredStatus() = LauncherApp.Container(app).auth.also { runBlocking { it.bootstrap() } }.status.value

    /**
     * Checks that the button stays disabled without a password, that a wrong password shows the
     * failure text, and that a good login shows the balance and is persisted. Signing out must
     * persist Guest. A second account must then reach the two-factor prompt.
     */
    @Test fun accountSheetSignsInAndOut() {
        rule.onNodeWithContentDescription("Konto").performClick()
        rule.onNodeWithText("E-Mail").performTextInput("ada@mana.how")
        rule.onNodeWithText("Anmelden").assertIsNotEnabled()
        rule.onNodeWithText("Passwort").performTextInput("falsch")
        rule.onNodeWithText("Anmelden").performClick()
        rule.waitForText("Anmeldung fehlgeschlagen.")
        signIn("ada@mana.how", "kolibri7")
        rule.waitForText("120 Mana")
        // Reads the status from a newly built container, so it proves the session was saved, not
        // merely shown.
        assertEquals(AuthStatus.SignedIn("ada@mana.how"), restoredStatus())
        rule.onNodeWithText("Abmelden").performClick()
        // Waits until no node shows "mana-Konto" any more after signing out.
        rule.waitForText("mana-Konto", gone = true)
        assertEquals(AuthStatus.Guest, restoredStatus())

        rule.onNodeWithContentDescription("Konto").performClick()
        signIn("tf@mana.how", "eule9")
        // Matched as a substring because the prompt's full text contains more than these words.
        rule.waitForText("Zwei-Faktor", substring = true)
    }

    /** Answers the next activity started for a result (photo picker, then cropper). */
    private fun answer(data: Intent) {
        // Waiting for idle first makes sure the launch has been recorded before it is read.
        rule.waitForIdle()
        // Reading nextStartedActivityForResult consumes the recorded start, so successive calls
        // answer launches in the order they were made.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        // Dispatching with the recorded request code routes the result to the launcher registered
        // for it, as a real returning activity would.
        rule.runOnUiThread { rule.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, data) }
    }

    private fun pickAndCrop(photo: Uri) {
        tap("Foto wählen und freistellen")
        answer(Intent().setData(photo))
        // Builds a successful crop result whose original and cropped URIs are both the picked
        // file.
        val crop = CropImage.ActivityResult(photo, photo, null, FloatArray(8), null, 0, null, 1)
        answer(Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, crop))
        rule.waitForText("Wische über das Bild.") // after the sheet's polls, 2 s apart
    }

    @Test fun profileSheetDeletesAndUploadsAvatars() {
        // Signs in through the container directly, skipping the UI.
        runBlocking { app.container.auth.signIn("ada@mana.how", "kolibri7") }
        rule.onNodeWithContentDescription("Konto").performClick()
        rule.waitForText("Profil & Fortschritt")
        rule.onNodeWithText("Profil & Fortschritt").performClick()
        rule.waitForText("Löschen")
        tap("Löschen")
        rule.waitForText("Noch keine Profilbilder gesetzt.")
        // Asks the stub server through the client, so the deletion must have reached the server
        // and not only the screen.
        assertEquals(emptyList<Any>(), runBlocking { app.container.profile.avatars() })

        // A tiny file in the cache directory serves as the picked photo.
        val jpeg = File(app.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -39)) }
        tap("Ich stimme zu")
        pickAndCrop(Uri.fromFile(jpeg))
        // Discarding the first result makes the second pick and crop run again from the start.
        tap("Verwerfen")
        pickAndCrop(Uri.fromFile(jpeg))
        tap("Als Profilbild speichern")
        rule.waitForText("Photo 3d")
        val saved = runBlocking { app.container.profile.avatars() }.single()
        // The one avatar left after saving must be of kind photo_3d and be primary.
        assertEquals("photo_3d" to true, saved.kind to saved.isPrimary)
    }

    /** Nothing in the UI calls setPrimary: the primary mark moves back to the older avatar. */
    @Test fun setPrimaryMovesThePrimaryMark() = runBlocking {
        app.container.auth.signIn("ada@mana.how", "kolibri7")
        val profile = app.container.profile
        // After this call, the assertion below expects ada-avatar to be the only item that is not
        // primary.
        profile.setAvatar("ada-photo", null, null)
        assertEquals("ada-avatar", profile.avatars().single { !it.isPrimary }.id)
        profile.setPrimary("ada-avatar")
        assertEquals("ada-avatar", profile.avatars().single { it.isPrimary }.id)
    }
}
