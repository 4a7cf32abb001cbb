package ev.mana.launcher

import android.content.ComponentName
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import ev.mana.launcher.data.ManaCoreAction
import ev.mana.stubserver.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class HomeTabletTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StubServer
    private val prefs get() = app.container.prefs

    @Before fun setUp() {
        server = startStubs()
        (manaApps + OTHER_APP).forEach(::installApp)
    }

    @After fun tearDown() = stopStubs(server)

    private fun glyph(pkg: String) = rule.onNodeWithContentDescription(pkg)
    /**
     * The x centre of a glyph in root coordinates; the difference between two neighbouring centres
     * gives the cell pitch used for drags.
     */
    private fun centerX(pkg: String) = glyph(pkg).fetchSemanticsNode().boundsInRoot.center.x
    /**
     * Reads the current saved slot map once, blocking until the DataStore flow emits.
     */
    private fun slots() = runBlocking { prefs.iconSlots.first() }
    private fun toggles() = runBlocking { prefs.activeToggles.first() }

    /**
     * Polls for up to 5 s. A timeout is swallowed so the following assertEquals reports the actual
     * value instead of a timeout exception.
     */
    private fun <T> assertSoon(expected: T, actual: () -> T) {
        runCatching { rule.waitUntil(5_000) { actual() == expected } }
        assertEquals(expected, actual())
    }

    /** Long press, then drag the glyph sideways by [dx] px and release. */
    private fun drag(pkg: String, dx: Float) = glyph(pkg).performTouchInput {
        // The zero move with a 1 s delay holds the finger still long enough for a long press. The
        // glyph then moves by dx in two half steps before release.
        down(center); moveBy(Offset.Zero, delayMillis = 1_000); moveBy(Offset(dx / 2, 0f)); moveBy(Offset(dx / 2, 0f)); up()
    }

    @Test fun dragMovesToEmptyCellAndSwaps() {
        rule.awaitGlyph("ev.mana.viadocu")
        // No saved slots: the controls fill row 0 by label: memoro, nutriphi, viadocu, empty.
        val pitch = centerX("ev.mana.nutriphi") - centerX("ev.mana.memoro")
        // A tap first: viadocu's gesture handler then dates from before the move.
        glyph("ev.mana.viadocu").performClick()
        // memoro moves from cell 0 to empty cell 3, so nutriphi and viadocu keep cells 1 and 2 and
        // cell 0 becomes free.
        drag("ev.mana.memoro", 3 * pitch)
        assertSoon(mapOf(1 to "ev.mana.nutriphi", 2 to "ev.mana.viadocu", 3 to "ev.mana.memoro"), ::slots)
        rule.waitForIdle()
        // viadocu moves from cell 2 onto nutriphi in cell 1, so the two swap: viadocu to 1,
        // nutriphi to 2.
        drag("ev.mana.viadocu", -pitch)
        assertSoon(mapOf(1 to "ev.mana.viadocu", 2 to "ev.mana.nutriphi", 3 to "ev.mana.memoro"), ::slots)
        // Only the earlier tap is recorded as a launch; neither drag starts an app.
        assertEquals(listOf("main:ev.mana.viadocu"), RecordingLauncherApps.started)
    }

    @Test fun appMenuAddsRemovesAndOpensInfo() {
        rule.awaitGlyph("ev.mana.memoro")
        // Swiping up from mid-screen to the top opens the app list, where the other app is found
        // by its label text.
        rule.onRoot().performTouchInput { swipeUp(startY = centerY, endY = top) }
        rule.onNodeWithText(OTHER_APP).performTouchInput { longClick() }
        rule.onNodeWithText("Zum Home hinzufügen", substring = true).performClick()
        // The three controls fill cells 0 to 2 without being saved, so the added app is stored in
        // the first free cell, 3.
        assertSoon(mapOf(3 to OTHER_APP), ::slots)
        // Back straight to the activity: a key event may still reach the closing sheet's window.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.awaitGlyph(OTHER_APP)
        glyph(OTHER_APP).performTouchInput { longClick() }
        rule.onNodeWithText("App-Info", substring = true).performClick()
        // The recorded list was cleared at setup, so it holds only the app-info start.
        assertEquals(listOf("info:$OTHER_APP"), RecordingLauncherApps.started)
        glyph(OTHER_APP).performTouchInput { longClick() }
        rule.onNodeWithText("Vom Home entfernen", substring = true).performClick()
        // Removing the only saved slot leaves an empty map, and the glyph disappears.
        assertSoon(emptyMap<Int, String>(), ::slots)
        glyph(OTHER_APP).assertDoesNotExist()
    }

    @Test fun recordToggleAndMealPhotoStartTheirIntents() {
        val control = ComponentName("ev.mana.memoro", "ev.mana.memoro.android.RecordControlActivity")
        // Registers the record control activity so the toggle's intent resolves to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(control)
        rule.awaitGlyph("ev.mana.memoro")
        // The switches are the clickable nodes without a label; memoro's is the leftmost.
        val unlabelled = SemanticsMatcher("unlabelled") {
            SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
        }
        val switches = rule.onAllNodes(hasClickAction() and unlabelled)
        // Of all matching switches, the one whose left edge is smallest is taken as memoro's.
        val record = switches[switches.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.left }.index]
        val started = shadowOf(app)
        // Switches on, then off. Each click must add or remove memoro in the active toggles and
        // start the control activity.
        for (on in listOf(true, false)) {
            record.performClick()
            assertSoon(if (on) setOf("ev.mana.memoro") else emptySet(), ::toggles)
            val intent = started.nextStartedActivity
            assertEquals(control, intent.component)
            // The default is !on, so a missing extra makes the assertion fail in both passes.
            assertEquals(on, intent.getBooleanExtra("ev.mana.memoro.RECORD_START", !on))
            rule.waitForIdle()
        }
        rule.onNodeWithContentDescription("Essen fotografieren").performClick()
        assertEquals("ev.mana.nutriphi.DEEP_CAPTURE", started.nextStartedActivity.action)
        // The photo shortcut leaves the toggles as the off click left them, empty.
        assertEquals(emptySet<String>(), toggles())
    }

    @Test fun recordFallsBackToLaunchIntentOrNull() {
        val record = ManaCoreAction.controlFor("ev.mana.memoro")!!
        // The start intent and the stop intent both use the WIDGET_RECORD action on memoro's
        // package and differ only in the START_RECORDING extra.
        for ((on, intent) in listOf(true to record.build(app), false to record.stopBuild!!(app))) {
            assertEquals("ev.mana.memoro.WIDGET_RECORD", intent!!.action)
            assertEquals("ev.mana.memoro", intent.component!!.packageName)
            assertEquals(on, intent.getBooleanExtra("ev.mana.memoro.START_RECORDING", !on))
        }
        // No launch activity left: no fallback either.
        shadowOf(app.packageManager).clearIntentFilterForActivity(ComponentName("ev.mana.memoro", "ev.mana.memoro.MainActivity"))
        assertNull(record.build(app))
    }

    @Test fun slotsFillGapsControlsTakeNextRowGonePackagesDropped() {
        listOf("ev.mana.wordeck", "how.mana.store").forEach(::installApp)
        // Cell 6 names a package that is not installed.
        runBlocking { prefs.setIconSlots(mapOf(1 to OTHER_APP, 2 to "ev.mana.viadocu", 6 to "org.gone.app")) }
        rule.awaitGlyph(OTHER_APP)
        rule.awaitGlyph("how.mana.store")
        // A drag writes the tablet's whole assignment; nutriphi moves one cell right.
        drag("ev.mana.nutriphi", centerX("ev.mana.nutriphi") - centerX("ev.mana.memoro"))
        // Expected: saved cells 1 and 2 stay, the two newly installed apps fill gaps 0 and 3, and
        // org.gone.app is dropped. memoro and nutriphi take the next row from cell 4, and the drag
        // moves nutriphi from 5 to 6.
        assertSoon(
            mapOf(
                0 to "ev.mana.wordeck", 1 to OTHER_APP, 2 to "ev.mana.viadocu", 3 to "how.mana.store",
                4 to "ev.mana.memoro", 6 to "ev.mana.nutriphi",
            ),
            ::slots,
        )
    }
}
