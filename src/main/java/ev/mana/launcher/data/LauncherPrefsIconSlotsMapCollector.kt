/*
 * Parses the icon slot entry of each Preferences snapshot into a map from slot number to value,
 * then emits that map to the wrapped collector.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherPrefsIconSlotsMapCollector(
    private val collector: FlowCollector<Map<Int, String>>,
    private val prefs: LauncherPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val serialized = value[prefs.iconSlotsKey]
        val map =
            if (serialized.isNullOrEmpty()) {
                emptyMap()
            } else {
                // Each non-blank piece is split again and only its first two parts are read; when
                // a slot repeats, toMap keeps the last value.
                serialized
                    .split(*charArrayOf())
                    .filter { it.isNotBlank() }
                    .mapNotNull { pair ->
                        val parts = pair.split("")
                        val slot = parts.getOrNull(0)?.toIntOrNull()
                        // Entries without a numeric slot or a value are skipped
                        if (parts.size >= 2 && slot != null) slot to parts[1] else null
                    }
                    .toMap()
            }
        collector.emit(map)
    }
}
