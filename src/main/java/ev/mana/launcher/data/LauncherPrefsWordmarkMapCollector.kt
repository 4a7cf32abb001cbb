/*
 * Emits the show-wordmark flag from each Preferences snapshot to the wrapped collector.
 */
package ev.mana.launcher.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherPrefsWordmarkMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val prefs: LauncherPrefs
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as false.
        collector.emit(value[prefs.showWordmarkKey] ?: false)
    }
}
