/*
 * Converts each preferences snapshot into a list of widget placements read from the stored
 * placements string, and emits that list downstream.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WidgetPlacementsCollector(
    private val downstream: FlowCollector<List<WidgetPlacement>>,
    private val prefs: LauncherPrefs,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val raw = (value as Preferences)[prefs.widgetPlacementsKey]
        val list =
            if (raw != null) {
                // One placement per newline-separated line; blank lines are skipped and lines
                // parsePlacement maps to null are dropped instead of failing the list.
                raw.split('\n')
                    .filter { it.isNotBlank() }
                    .mapNotNull { prefs.parsePlacement(it) }
            } else {
                emptyList()
            }
        downstream.emit(list)
    }
}
