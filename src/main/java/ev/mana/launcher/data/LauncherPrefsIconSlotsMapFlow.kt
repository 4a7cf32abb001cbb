/*
 * Wraps a Preferences flow so that collectors receive one slot-to-value map per upstream snapshot.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Preferences to an icon slots map (slot -> entry). */
internal class LauncherPrefsIconSlotsMapFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: LauncherPrefs
) : Flow<Map<Int, String>> {
    override suspend fun collect(collector: FlowCollector<Map<Int, String>>) {
        // Each collect call makes a new converting collector.
        upstream.collect(LauncherPrefsIconSlotsMapCollector(collector, prefs))
    }
}
