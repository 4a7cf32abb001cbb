/*
 * Turns each preferences snapshot from upstream into a list of memo inbox entries decoded from one
 * stored string, then forwards that list downstream, emitting an empty list when the key is
 * absent.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MemoInboxCollector(
    private val downstream: FlowCollector<List<MemoInboxEntry>>,
    private val prefs: LauncherPrefs,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Upstream must emit Preferences values; anything else fails this cast.
        val raw = (value as Preferences)[prefs.memoInboxKey]
        val list =
            if (raw != null) {
                raw.split(*charArrayOf())
                    .filter { it.isNotBlank() }
                    .mapNotNull { line ->
                        val parts = line.split("")
                        // Entries with fewer than three fields are dropped, and a third field that
                        // is not a number becomes 0.
                        if (parts.size >= 3) MemoInboxEntry(parts[0], parts[1], parts[2].toLongOrNull() ?: 0L) else null
                    }
            } else {
                emptyList()
            }
        downstream.emit(list)
    }
}
