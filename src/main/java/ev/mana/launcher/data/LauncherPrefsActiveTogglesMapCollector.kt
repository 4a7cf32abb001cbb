/*
 * Converts each Preferences snapshot into a set of active toggle names for the wrapped collector.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherPrefsActiveTogglesMapCollector(
    private val collector: FlowCollector<Set<String>>,
    private val prefs: LauncherPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val csv = value[prefs.activeTogglesKey]
        // A missing or empty entry gives an empty set; blank pieces are dropped and duplicates
        // collapse.
        val set =
            if (csv.isNullOrEmpty()) emptySet()
            else csv.split(*charArrayOf()).filter { it.isNotBlank() }.toSet()
        collector.emit(set)
    }
}
