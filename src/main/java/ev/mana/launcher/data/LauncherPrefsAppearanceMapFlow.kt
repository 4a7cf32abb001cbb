package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps [Preferences] to an appearance mode string, "system" when unset.
 */
internal class LauncherPrefsAppearanceMapFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: LauncherPrefs
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LauncherPrefsAppearanceMapCollector(collector, prefs))
    }
}
