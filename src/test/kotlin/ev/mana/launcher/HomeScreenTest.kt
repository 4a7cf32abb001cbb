package ev.mana.launcher

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ev.mana.stubserver.StubServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = startStubs()
        (manaApps + OTHER_APP).forEach(::installApp)
    }

    @After fun tearDown() = stopStubs(server)

    private fun glyph(pkg: String) = rule.onNodeWithContentDescription(pkg)

    @Test fun startShowsDateCompassAvatarAndManaGlyphs() {
        rule.awaitGlyph("ev.mana.memoro")
        // The weekday is formatted in German from the current date, so the expected text matches
        // whatever day the test runs on.
        rule.onNodeWithText(SimpleDateFormat("EEEE", Locale.GERMAN).format(Date())).assertExists()
        rule.onNodeWithText("N").assertExists()
        rule.onNodeWithContentDescription("Konto").assertExists()
        manaApps.forEach { glyph(it).assertExists() }
        // Of the installed apps, only the Mana apps are expected to get a home glyph; the other
        // app must stay off the home screen.
        glyph(OTHER_APP).assertDoesNotExist()
    }

    @Test fun tapOnGlyphLaunchesTheApp() {
        rule.awaitGlyph("ev.mana.viadocu")
        glyph("ev.mana.viadocu").performClick()
        // startStubs clears the recorded list, so it holds only this test's launch.
        assertEquals(listOf("main:ev.mana.viadocu"), RecordingLauncherApps.started)
    }
}
