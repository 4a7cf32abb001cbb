package ev.mana.launcher.data

import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.services.CreditsClient
import ev.mana.eventsync.core.InMemoryEventStore
import ev.mana.eventsync.engine.EventSyncConfig
import ev.mana.eventsync.engine.EventSyncEngine
import ev.mana.eventsync.engine.createEventSyncEngine
import ev.mana.wordeck.domain.ProjectionEvent
import ev.mana.wordeck.domain.WordeckReducers
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.Clock

/**
 * Assembles the launcher dashboard's "Today" metrics: credit balance, Aura
 * total and the number of due Wordeck review cards.
 *
 * Credits and aura come from their service clients; due cards are read from
 * the wordeck event-sync engine's store.
 *
 * Each metric is individually nullable: a failing source leaves its metric
 * null rather than failing the whole screen.
 */
class TodaySource(
    private val auth: AuthClient,
    private val credits: CreditsClient,
    private val aura: AuraClient,
    http: HttpClient,
    scope: CoroutineScope,
    authBaseUrl: String,
) {

    companion object {
        const val SYNC_URL = "https://sync2.deckapp.example"
    }

    /** (credit balance, Aura total, due review cards) */
    data class Today(
        val balance: Int? = null,
        val aura: Int? = null,
        val dueCards: Int? = null,
    )

    private val wordeckStore = InMemoryEventStore()
    private val wordeckEngine: EventSyncEngine = createEventSyncEngine(
        config = EventSyncConfig(
            appId = "wordeck",
            syncUrl = SYNC_URL,
            authBaseUrl = authBaseUrl,
            enableRealtime = true,
        ),
        auth = auth,
        store = wordeckStore,
        httpClient = http,
        scope = scope,
    )
    private var started = false

    /**
     * All metrics stay null until the first refresh.
     */
    private val _today = MutableStateFlow(Today())
    val today: StateFlow<Today> = _today.asStateFlow()

    suspend fun refresh() {
        // Signing out resets every metric to null and returns before the engine is started, so
        // sync begins only once signed in.
        if (auth.status.value !is AuthStatus.SignedIn) { _today.value = Today(); return }

        // The engine is started once; a failed start is not retried.
        if (!started) { runCatching { wordeckEngine.start() }; started = true }

        // Each source is read in turn, and a failure nulls only its own field.
        _today.value = Today(
            balance = runCatching { credits.balance().balance }.getOrNull(),
            aura = runCatching { aura.total() }.getOrNull(),
            dueCards = runCatching { dueCount() }.getOrNull(),
        )
    }

    /** Counts review cards that are due now or have no due date, from the synced review projection. */
    private suspend fun dueCount(): Int {
        // Instant.toString() gives ISO-8601 UTC text, so it can be compared as a string with
        // stored due dates.
        val now = Clock.System.now().toString()
        val cards = wordeckStore.eventsForAggregatePrefix("review:")
        return cards.values.count { events ->
            val review = WordeckReducers.replayReview(
                events.map { ProjectionEvent(it.eventType, it.attributedToUserId, it.occurredAt, it.payload) },
            )
            // Due dates are compared as text, which orders correctly only when review.due uses the
            // same ISO-8601 UTC form as now. A card with no replayable review or a blank due date
            // counts as due.
            review == null || review.due.isBlank() || review.due <= now
        }
    }
}
