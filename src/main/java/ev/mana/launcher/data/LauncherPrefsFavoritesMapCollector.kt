/*
 * Converts each Preferences snapshot into the ordered favorites list and emits it downstream.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherPrefsFavoritesMapCollector(
    private val collector: FlowCollector<List<String>>,
    private val prefs: LauncherPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val csv = value[prefs.favoritesKey]
        // A missing or empty entry gives an empty list; blank pieces are dropped, while order and
        // duplicates are kept.
        val list = if (csv.isNullOrEmpty()) emptyList() else csv.split(*charArrayOf()).filter { it.isNotBlank() }
        collector.emit(list)
    }
}
