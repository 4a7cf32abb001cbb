package ev.mana.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import androidx.test.platform.app.InstrumentationRegistry
import ev.mana.stubserver.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

/**
 * The RecordingLauncherApps shadow records what the launcher starts, and the tests read those
 * records through RecordingLauncherApps.started.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class])
class HomeInteractionTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StubServer

    /**
     * Installs the Mana apps and one other app, then waits until the memoro glyph is drawn, so
     * every test starts with the app list loaded.
     */
    @Before fun setUp() {
        server = startStubs()
        (manaApps + OTHER_APP).forEach(::installApp)
        rule.awaitGlyph("ev.mana.memoro")
    }

    @After fun tearDown() = stopStubs(server)

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * With yes = false it waits up to 5 s for the text to disappear.
     */
    private fun awaitShown(text: String, yes: Boolean = true) = rule.waitUntil(5_000) { shown(text) == yes }
    private fun openDrawer() {
        // Swipes from the vertical centre to the top edge.
        rule.onRoot().performTouchInput { swipeUp(startY = centerY, endY = top) }
        awaitShown(SEARCH)
    }
    // The same intent as the start one: ActivityScenario tracks its activity by getIntent().
    private fun homePress() = rule.activity.let {
        // Delivering a new intent to the running activity stands in for a press of the home
        // button.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(it.intent))
    }
    private fun memoDone(id: String, headline: String) {
        // The broadcast goes to a receiver on the main looper, and idling the looper delivers it
        // before the call returns.
        app.sendBroadcast(Intent("ev.mana.memoro.MEMO_DONE").putExtra("memoId", id).putExtra("headline", headline))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Shows that typing "notes" hides an unrelated app. Launching the other app records one
     * main-activity start and closes the drawer. Reopening the drawer and pressing back closes it
     * again.
     */
    @Test fun swipeUpOpensDrawerThatFiltersLaunchesAndClosesOnBack() {
        openDrawer()
        awaitShown("ev.mana.viadocu")
        rule.onNode(hasSetTextAction()).performTextInput("notes")
        awaitShown("ev.mana.viadocu", false)
        rule.onNodeWithText(OTHER_APP).performClick()
        // Records are kept as "main:<package>", so exactly one launch must have happened.
        assertEquals(listOf("main:$OTHER_APP"), RecordingLauncherApps.started)
        awaitShown(SEARCH, false)

        openDrawer()
        Espresso.pressBack()
        awaitShown(SEARCH, false)
    }

    @Test fun homePressClosesDrawerAndReturnsToHomePage() {
        openDrawer()
        homePress()
        awaitShown(SEARCH, false)

        // Swiping right reaches the Widgets page. A home press must bring back the home page,
        // where the memoro glyph is found by its description.
        rule.onRoot().performTouchInput { swipeRight() }
        awaitShown("Widgets")
        homePress()
        awaitShown("Widgets", false)
        rule.onNodeWithContentDescription("ev.mana.memoro").assertExists()
    }

    @Test fun memoDoneBroadcastsFillTheInbox() {
        // A blank memo id is sent first. The single-memo text after "m1" and the count of 2 after
        // "m2" show that the blank id adds no entry.
        memoDone(" ", "leer")
        memoDone("m1", "Einkauf")
        awaitShown("Einkauf")
        rule.onNodeWithText("Memo fertig · tippen zum Öffnen").assertExists()

        memoDone("m2", "Notiz")
        awaitShown("2 Memos · tippen zum Aufklappen")
        rule.onNodeWithText("Notiz").performClick()
        // Tapping the newest headline opens a view showing exactly "2 Memos"; back closes it
        // again.
        awaitShown("2 Memos")
        Espresso.pressBack()
        awaitShown("2 Memos", false)
        // This lookup needs exactly one delete button. After the tap, "Notiz" is gone.
        rule.onNodeWithContentDescription("Memo löschen").performClick()
        awaitShown("Notiz", false)

        // Tapping the remaining memo must start memoro with its id as an extra, remove the memo
        // from the screen and empty the stored inbox.
        rule.onNodeWithText("Einkauf").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals("ev.mana.memoro", started.component?.packageName)
        assertEquals("m1", started.getStringExtra("ev.mana.memoro.MEMO_ID"))
        awaitShown("Einkauf", false)
        assertTrue(runBlocking { app.container.prefs.memoInbox.first() }.isEmpty())
    }

    @Test fun longPressOpensSettingsWhoseSwitchShowsTheWordmark() {
        assertEquals(0, logos())
        // Long-presses at 40 % of the screen height on the horizontal centre.
        rule.onRoot().performTouchInput { longClick(center.copy(y = height * 0.4f)) }
        awaitShown("Launcher-Einstellungen")
        rule.onNode(isToggleable()).performClick()
        // First waits until the stored preference is true, then until the wordmark is actually
        // drawn once.
        rule.waitUntil(5_000) { runBlocking { app.container.prefs.showWordmark.first() } }
        rule.waitUntil(5_000) { logos() == 1 }
    }

    /** ManaLogo draws without semantics: count the layout nodes carrying its aspect ratio. */
    private fun logos(): Int {
        // Matching relies on aspectRatio modifiers with the same arguments comparing equal.
        val wordmark = Modifier.aspectRatio(3.4285715f)
        fun count(n: SemanticsInfo): Int =
            n.getModifierInfo().count { it.modifier == wordmark } + n.childrenInfo.sumOf(::count)
        // Every root is searched, so wordmarks drawn in popups or dialog windows are counted as
        // well.
        return rule.onAllNodes(isRoot()).fetchSemanticsNodes().sumOf { count(it.layoutInfo as SemanticsInfo) }
    }

    @Test fun setDefaultCardShowsWhenAnotherAppIsHomeAndOpensHomeSettings() {
        rule.onNodeWithText(SET_DEFAULT).assertDoesNotExist()
        val other = ComponentName("org.example.home", "org.example.home.Home")
        val home = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }
        // Registers another app's activity as a home screen and makes it the preferred one.
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(other); addIntentFilterForActivity(other, home) }
        @Suppress("DEPRECATION")
        app.packageManager.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, arrayOf(other), other)
        // The check runs on resume.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        awaitShown(SET_DEFAULT)
        rule.onNodeWithText(SET_DEFAULT).performClick()
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
    }

    @Test fun compassTurnsWithTheRotationSensor() {
        // The sensor is added before the activity is recreated, so the new activity finds it when
        // it looks up the rotation sensor.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        val manager = app.getSystemService(SensorManager::class.java)
        shadowOf(manager).addSensor(sensor)
        rule.activityRule.scenario.recreate()
        awaitShown("N")
        val north = { rule.onNodeWithText("N").fetchSemanticsNode().positionInRoot }
        val before = north()
        // Rotation of 90° about the device's z axis (quaternion x, y, z, w).
        val s = Math.sqrt(0.5).toFloat()
        rule.runOnIdle { shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(0f, 0f, s, s)).build()) }
        // Only checks that the N label moved, not the direction it turned.
        rule.waitUntil(5_000) { north() != before }
    }

    private companion object {
        /**
         * Texts of the drawer's search field and of the set-as-default card, as shown on screen.
         */
        const val SEARCH = "Apps durchsuchen"
        const val SET_DEFAULT = "Jetzt festlegen"
    }
}
