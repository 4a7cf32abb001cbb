/*
 * Forwards the stored appearance mode string from each Preferences snapshot to the wrapped
 * collector.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherPrefsAppearanceMapCollector(
    private val collector: FlowCollector<String>,
    private val prefs: LauncherPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to "system".
        collector.emit(value[prefs.appearanceKey] ?: "system")
    }
}
