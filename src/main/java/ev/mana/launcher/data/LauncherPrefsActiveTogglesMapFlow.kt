/*
 * Wraps a Preferences flow so that collectors receive active toggle sets instead of raw snapshots.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherPrefsActiveTogglesMapFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: LauncherPrefs
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call starts a fresh upstream collection with a new converting collector.
        upstream.collect(LauncherPrefsActiveTogglesMapCollector(collector, prefs))
    }
}
