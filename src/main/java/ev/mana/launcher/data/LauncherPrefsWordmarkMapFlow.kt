/*
 * Adapts a Preferences flow into a Boolean flow of the show-wordmark flag, with one value per
 * snapshot.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherPrefsWordmarkMapFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: LauncherPrefs
) : Flow<Boolean> {
    /**
     * The collector created here does the conversion.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LauncherPrefsWordmarkMapCollector(collector, prefs))
    }
}
