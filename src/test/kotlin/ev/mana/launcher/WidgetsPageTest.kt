package ev.mana.launcher

import android.app.Activity
import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import ev.mana.stubserver.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetHost

/** Records the widget ids the launcher releases (Robolectric's host leaves deleteAppWidgetId to a missing service). */
@Implements(AppWidgetHost::class)
class RecordingWidgetHost : ShadowAppWidgetHost() {
    companion object { val deleted = mutableListOf<Int>() }

    @Implementation fun deleteAppWidgetId(id: Int) { deleted += id }
}

// 360 dp wide at density 3: cells of 90 dp = 270 px, grid rows start 72 dp = 216 px down.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingLauncherApps::class, RecordingWidgetHost::class], qualifiers = "w360dp-h640dp-xxhdpi")
class WidgetsPageTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var server: StubServer
    private val cell = 270f
    private val gridTop = 216f
    private val manager get() = shadowOf(AppWidgetManager.getInstance(app))

    @Before fun setUp() {
        server = startStubs()
        RecordingWidgetHost.deleted.clear()
    }

    @After fun tearDown() = stopStubs(server)

    private fun provider(cls: String, w: Int, h: Int, pkg: String = "ev.mana.memoro") = manager.addInstalledProvider(
        AppWidgetProviderInfo().apply {
            provider = ComponentName(pkg, "$pkg.$cls")
            providerInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.$cls"; nonLocalizedLabel = cls }
            minWidth = w
            minHeight = h
        },
    )

    /** id, col, row, wSpan, hSpan of each stored placement. */
    private fun placed() = runBlocking { app.container.prefs.widgetPlacements.first() }
        .map { listOf(it.appWidgetId, it.col, it.row, it.wSpan, it.hSpan) }

    private fun waitPlaced(vararg p: List<Int>) {
        runCatching { rule.waitUntil(5_000) { placed().toSet() == p.toSet() } }
        assertEquals(p.toSet(), placed().toSet())
    }

    private fun editWidgets() {
        rule.onRoot().performTouchInput { swipeRight() }
        rule.onNodeWithText("Widgets").performTouchInput { longClick() }
        rule.onNodeWithText("Widgets bearbeiten").assertExists()
    }

    /** Long-presses the free cell to open "Widget hinzufügen"; the host will hand out [id]. */
    private fun pick(col: Int, row: Int, id: Int) {
        shadowOf(app.container.widgets.host).setAppWidgetIdToAllocate(id)
        rule.onRoot().performTouchInput { longClick(Offset((col + .5f) * cell, gridTop + (row + .5f) * cell)) }
        rule.onNodeWithText("Widget hinzufügen").assertExists()
    }

    private fun add(label: String, col: Int, row: Int, id: Int) {
        pick(col, row, id)
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
    }

    /** Drags from page px (x, gridTop + y) by (dx, dy) cells; handle centres sit 18 dp = 54 px inside the widget corners. */
    private fun drag(x: Float, y: Float, dx: Float, dy: Float) = rule.onRoot().performTouchInput {
        down(Offset(x, gridTop + y)); moveBy(Offset(dx * cell, dy * cell)); up()
    }

    @Test fun addMoveResizeAndRemoveAWidget() {
        provider("InboxWidget", 541, 543) // 180.3 px/3 -> 180 dp -> 2 cells; 181 dp -> 3 cells
        provider("NotesWidget", 300, 300, pkg = "org.example.notes")
        manager.setAllowedToBindAppWidgets(true)
        editWidgets()
        pick(col = 3, row = 1, id = 7)
        rule.onNodeWithText("NotesWidget").assertDoesNotExist()
        rule.onNodeWithText("InboxWidget").performClick() // 2 wide at col 3 does not fit: col 2
        waitPlaced(listOf(7, 2, 1, 2, 3))
        assertEquals("ev.mana.memoro/ev.mana.memoro.InboxWidget", runBlocking { app.container.prefs.widgetPlacements.first() }[0].provider)
        assertEquals(270, AppWidgetManager.getInstance(app).getAppWidgetOptions(7).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT))

        drag(2 * cell + 54, cell + 54, -2.2f, 1.2f) // move handle, top left
        waitPlaced(listOf(7, 0, 2, 2, 3))
        drag(2 * cell - 54, 5 * cell - 54, 1.2f, -1.2f) // resize handle, bottom right
        waitPlaced(listOf(7, 0, 2, 3, 2))
        drag(54f, 2 * cell + 54, 1.2f, -1.2f) // move again: the resize stays
        waitPlaced(listOf(7, 1, 1, 3, 2))
        drag(4 * cell - 54, 3 * cell - 54, -2.2f, 0f) // resize again: the move stays
        waitPlaced(listOf(7, 1, 1, 1, 2))
        rule.onRoot().performTouchInput { click(Offset(2 * cell - 54, gridTop + cell + 54)) } // close handle, top right
        waitPlaced()
        assertEquals(listOf(7), RecordingWidgetHost.deleted)
    }

    @Test fun bindPromptGrantedPlacesTheWidgetRefusedReleasesTheId() {
        provider("InboxWidget", 541, 543)
        editWidgets()
        val shadowActivity = shadowOf(rule.activity)
        for ((id, granted) in listOf(1 to true, 2 to false)) {
            add("InboxWidget", col = 2 * id - 2, row = 0, id = id)
            val request = shadowActivity.nextStartedActivityForResult.intent
            assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, request.action)
            assertEquals(id, request.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
            assertEquals("ev.mana.memoro.InboxWidget", request.getParcelableExtra<ComponentName>(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER)!!.className)
            assertEquals(emptyList<Int>(), RecordingWidgetHost.deleted)
            rule.runOnIdle { shadowActivity.receiveResult(request, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null) }
            rule.waitForIdle()
        }
        waitPlaced(listOf(1, 0, 0, 2, 3))
        assertEquals(listOf(2), RecordingWidgetHost.deleted)
    }

    /** Spans from the provider's min size in px: px / density truncated, clamped, over 90 dp cells rounded up. */
    @Test fun spansRoundUpAndClamp() {
        provider("A", 0, 0) // fallback 250 x 110 dp -> 3 x 2
        provider("B", 30, 30) // 10 dp -> clamped to 110 x 80 dp -> 2 x 1
        provider("C", 3000, 3000) // 1000 dp -> clamped to 400 x 360 dp -> 5 (capped to 4) x 4
        manager.setAllowedToBindAppWidgets(true)
        editWidgets()
        add("A", col = 3, row = 0, id = 1)
        add("B", col = 3, row = 2, id = 2)
        add("C", col = 3, row = 3, id = 3)
        waitPlaced(listOf(1, 1, 0, 3, 2), listOf(2, 2, 2, 2, 1), listOf(3, 0, 3, 4, 4))
    }
}
