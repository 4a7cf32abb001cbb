package ev.mana.launcher

import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import ev.mana.core.net.manaHttpClient
import ev.mana.core.services.FeedbackClient
import ev.mana.launcher.data.TodaySource.Today
import ev.mana.stubserver.StubServer
import ev.mana.ui.ManaFeedbackCard
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class ServicesTest {
    // See AccountProfileTest: effects resume on the main thread as in the app.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher(TestCoroutineScheduler()))
    private lateinit var server: StubServer

    @Before fun setUp() { server = startStubs() }

    @After fun tearDown() = stopStubs(server)

    private val auth get() = app.container.auth

    private fun signIn(email: String, password: String) = runBlocking { auth.signIn(email, password) }

    /** A fresh server knows no session, so the access token the app keeps is refused with 401. */
    private fun restartServer() { server.stop(); server = startStubs() }

    @Test fun todayFollowsTheAccount() {
        val today = app.container.today
        signIn("ada@mana.how", "kolibri7")
        runBlocking { today.refresh() }
        assertEquals(Today(balance = 120, aura = 42, dueCards = 2), today.today.value)
        signIn("bo@mana.how", "amsel3")
        runBlocking { today.refresh() }
        // This account has a balance but no aura value.
        assertEquals(5 to null, today.today.value.let { it.balance to it.aura })
        runBlocking { auth.signOut(); today.refresh() }
        // After sign-out, a refresh resets today to its defaults.
        assertEquals(Today(), today.today.value)
    }

    @Test fun feedbackCardSendsTheMessage() {
        // The client is built directly over the app's auth, so the card sends with the current
        // session.
        val client = FeedbackClient(manaHttpClient(OkHttp.create()), auth)
        signIn("ada@mana.how", "kolibri7")
        rule.runOnUiThread { rule.activity.setContent { ManaFeedbackCard(client) } }
        rule.waitForText("Feedback geben")
        rule.onNodeWithText("Feedback geben").performClick()
        // Send stays disabled until text is entered.
        rule.onNodeWithText("Senden").assertIsNotEnabled()
        rule.onNodeWithText("Was fehlt, was nervt, was gefällt?").performTextInput("Mehr Widgets")

        restartServer()
        rule.onNodeWithText("Senden").performClick()
        // The card shows the server's 401 status from the refused token.
        rule.waitForText("Senden fehlgeschlagen (401).")
        signIn("ada@mana.how", "kolibri7")
        rule.onNodeWithText("Senden").performClick()
        rule.waitForText("Danke! Dein Feedback ist angekommen.")
        // Only the message from the accepted attempt reaches the server.
        assertEquals(listOf("Mehr Widgets"), server.feedback)
    }

    /** AuraClient reads any refusal as no number; ProfileClient's upload throws with the server's code. */
    @Test fun refusedRequests() {
        val jpeg = byteArrayOf(-1, -40, -1, -39)
        fun upload(consent: String) = runCatching { runBlocking { app.container.profile.startPhoto3d(jpeg, consent) } }.exceptionOrNull()?.message
        signIn("ada@mana.how", "kolibri7")
        // A blank consent is refused with 400 while the session is valid.
        assertEquals("photo-3d upload 400", upload(" "))
        restartServer()
        // After the restart the aura request is refused, and total() gives null instead of
        // throwing.
        assertNull(runBlocking { app.container.aura.total() })
        // A well-formed consent still fails, now with 401 from the unknown session.
        assertEquals("photo-3d upload 401", upload("2025-01-01T00:00:00Z"))
        runBlocking { auth.signOut() }
        assertNull(runBlocking { app.container.aura.total() })
    }
}
