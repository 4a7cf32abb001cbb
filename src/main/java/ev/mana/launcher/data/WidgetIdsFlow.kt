/*
 * Cold flow that routes each upstream preferences value through a new WidgetIdsCollector into the
 * caller's collector.
 */
package ev.mana.launcher.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WidgetIdsFlow(internal val upstream: Flow<Any?>, internal val prefs: LauncherPrefs) :
    Flow<Map<String, Int>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        upstream.collect(WidgetIdsCollector(collector, prefs))
    }
}
