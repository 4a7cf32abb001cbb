// Stand-in for the maker's library ev.mana.wordeck.domain: replays a review card's events.
package ev.mana.wordeck.domain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

data class ProjectionEvent(val eventType: String, val attributedToUserId: String, val occurredAt: String, val payload: JsonObject)

/** A review card; [due] is ISO-8601 UTC text. */
data class Review(val due: String)

object WordeckReducers {
    /**
     * The review that the events leave, in occurrence order: ReviewCreated and ReviewGraded set the
     * due date from their payload, ReviewDeleted removes the card; null when nothing is left.
     */
    fun replayReview(events: List<ProjectionEvent>): Review? =
        events.sortedBy { it.occurredAt }.fold(null as Review?) { review, e ->
            when (e.eventType) {
                "ReviewCreated", "ReviewGraded" -> Review(e.payload["due"]?.jsonPrimitive?.content.orEmpty())
                "ReviewDeleted" -> null
                else -> review
            }
        }
}
