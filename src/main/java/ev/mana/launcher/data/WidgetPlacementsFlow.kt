/*
 * Cold flow whose collect wraps the caller's collector in a WidgetPlacementsCollector, so parsing
 * runs once per upstream emission.
 */
package ev.mana.launcher.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WidgetPlacementsFlow(internal val upstream: Flow<Any?>, internal val prefs: LauncherPrefs) :
    Flow<List<WidgetPlacement>> {
    override suspend fun collect(collector: FlowCollector<List<WidgetPlacement>>) {
        upstream.collect(WidgetPlacementsCollector(collector, prefs))
    }
}
