/*
 * Checks that the launcher prefs write to and read back from the DataStore cleared by startStubs.
 * It covers favorites, appearance, widget ids and placements, icon slots and the memo inbox. Each
 * write is awaited and the value is read with first(), so every assertion sees the store after the
 * preceding call.
 */
package ev.mana.launcher

import ev.mana.launcher.data.MemoInboxEntry
import ev.mana.launcher.data.WidgetPlacement
import ev.mana.launcher.data.WidgetPlacementsFlow
import ev.mana.launcher.data.dataStore
import ev.mana.stubserver.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LauncherPrefsTest {
    private lateinit var server: StubServer
    private val prefs get() = app.container.prefs

    @Before fun setUp() { server = startStubs() }

    @After fun tearDown() = stopStubs(server)

    @Test fun storedValuesReadBack() = runBlocking {
        prefs.toggleFavorite("a/.A")
        prefs.toggleFavorite("b/.B")
        // Favorites keep insertion order; toggling an existing entry removes it.
        assertEquals(listOf("a/.A", "b/.B"), prefs.favorites.first())
        prefs.toggleFavorite("a/.A")
        assertEquals(listOf("b/.B"), prefs.favorites.first())

        // On a cleared store the appearance reads as "auto".
        assertEquals("auto", prefs.appearance.first())
        prefs.setAppearance("dark")
        assertEquals("dark", prefs.appearance.first())

        prefs.setWidgetId("p/.Clock", 7)
        prefs.setWidgetId("p/.Notes", 8)
        prefs.setWidgetId("p/.Clock", 9)
        prefs.removeWidgetId("p/.Notes")
        // A second setWidgetId for the same key replaces 7 with 9; the removed key is gone.
        assertEquals(mapOf("p/.Clock" to 9), prefs.widgetIds.first())

        prefs.upsertWidgetPlacement(WidgetPlacement(1, "p/.Clock", 0, 0, 2, 1))
        prefs.upsertWidgetPlacement(WidgetPlacement(2, "p/.Notes", 0, 1, 4, 2))
        prefs.upsertWidgetPlacement(WidgetPlacement(1, "p/.Clock", 0, 0, 3, 2))
        // The third upsert changed id 1 to a 3 x 2 span. The move sets only its column and row (1,
        // 3), and the unknown id 99 changes nothing.
        prefs.moveWidgetPlacement(1, 1, 3)
        prefs.moveWidgetPlacement(99, 0, 0)
        // The prefs flow must equal a WidgetPlacementsFlow built directly over the raw DataStore
        // data.
        assertEquals(prefs.widgetPlacements.first(), WidgetPlacementsFlow(app.dataStore.data, prefs).first())
        prefs.removeWidgetPlacement(2)
        assertEquals(listOf(WidgetPlacement(1, "p/.Clock", 1, 3, 3, 2)), prefs.widgetPlacements.first())

        prefs.setIconSlots(mapOf(0 to "ev.mana.memoro", 5 to OTHER_APP))
        assertEquals(mapOf(0 to "ev.mana.memoro", 5 to OTHER_APP), prefs.iconSlots.first())

        prefs.addMemoInbox("m1", "Einkauf", 1234L)
        assertEquals(listOf(MemoInboxEntry("m1", "Einkauf", 1234L)), prefs.memoInbox.first())
    }

    @Test fun memoInboxKeepsFiveNewestUniqueOneLineEntries() = runBlocking {
        (1..6).forEach { prefs.addMemoInbox("m$it", "h$it", it.toLong()) }
        prefs.addMemoInbox("m3", "neu", 7L)
        // m1 to m6 go in newest first. Re-adding m3 with time 7 moves it to the front without a
        // duplicate, and only five entries are kept, so m1 drops out.
        assertEquals(listOf("m3", "m6", "m5", "m4", "m2"), prefs.memoInbox.first().map { it.id })

        prefs.addMemoInbox("x", " Zeile 1\nZeile\u001F2 ", 8L)
        val top = prefs.memoInbox.first()
        // The newline and the unit separator both become spaces, and the outer spaces are trimmed.
        assertEquals(MemoInboxEntry("x", "Zeile 1 Zeile 2", 8L), top.first())
        assertEquals(5, top.size)
    }
}
