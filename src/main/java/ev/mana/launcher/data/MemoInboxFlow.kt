/*
 * Cold flow that, on each collect, feeds upstream values through a fresh MemoInboxCollector
 * wrapping the caller's collector.
 */
package ev.mana.launcher.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MemoInboxFlow(internal val upstream: Flow<Any?>, internal val prefs: LauncherPrefs) :
    Flow<List<MemoInboxEntry>> {
    override suspend fun collect(collector: FlowCollector<List<MemoInboxEntry>>) {
        upstream.collect(MemoInboxCollector(collector, prefs))
    }
}
