/*
 * Maps each preferences snapshot to a name-to-id map decoded from the stored widget ids string,
 * and emits an empty map when that key is absent.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WidgetIdsCollector(private val downstream: FlowCollector<Map<String, Int>>, private val prefs: LauncherPrefs) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val raw = (value as Preferences)[prefs.widgetIdsKey]
        val map =
            if (raw != null) {
                raw.split(*charArrayOf())
                    .filter { it.isNotBlank() }
                    .mapNotNull { line ->
                        val parts = line.split("")
                        val id = parts.getOrNull(1)?.toIntOrNull()
                        // Lines without an integer second field are skipped, and toMap keeps the
                        // last id when a name repeats.
                        if (parts.size >= 2 && id != null) parts[0] to id else null
                    }
                    .toMap()
            } else {
                emptyMap()
            }
        downstream.emit(map)
    }
}
