/*
 * Adapts a Preferences flow into a flow of favorites lists, with the favorites collector doing the
 * conversion for each snapshot.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps Preferences to the favorites list. */
internal class LauncherPrefsFavoritesMapFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: LauncherPrefs
) : Flow<List<String>> {
    /**
     * This call suspends until the upstream flow completes.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(LauncherPrefsFavoritesMapCollector(collector, prefs))
    }
}
