// Stand-in for the maker's library ev.mana.eventsync.core: the synced events, held in memory.
package ev.mana.eventsync.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class StoredEvent(
    val id: String,
    val aggregateId: String,
    val eventType: String,
    val attributedToUserId: String,
    val occurredAt: String,
    val payload: JsonObject,
)

class InMemoryEventStore {
    private val events = LinkedHashMap<String, StoredEvent>()

    /** Adds events; one already held (same id) is replaced. */
    @Synchronized fun append(list: List<StoredEvent>) = list.forEach { events[it.id] = it }

    @Synchronized fun clear() = events.clear()

    /** The events of every aggregate whose id starts with [prefix], by aggregate id, in arrival order. */
    @Synchronized fun eventsForAggregatePrefix(prefix: String): Map<String, List<StoredEvent>> =
        events.values.filter { it.aggregateId.startsWith(prefix) }.groupBy { it.aggregateId }
}
