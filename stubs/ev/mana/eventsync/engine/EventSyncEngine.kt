// Stand-in for the maker's library ev.mana.eventsync.engine: pulls an app's events from the sync
// service into an event store, polling while realtime is on.
package ev.mana.eventsync.engine

import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.net.AuthenticatedApi
import ev.mana.eventsync.core.InMemoryEventStore
import ev.mana.eventsync.core.StoredEvent
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

data class EventSyncConfig(val appId: String, val syncUrl: String, val authBaseUrl: String, val enableRealtime: Boolean)

class EventSyncEngine internal constructor(
    private val config: EventSyncConfig,
    private val auth: AuthClient,
    private val store: InMemoryEventStore,
    http: HttpClient,
    private val scope: CoroutineScope,
) {
    private val api = AuthenticatedApi(http, auth)
    private var cursor = 0L
    private var user: String? = null

    /** Pulls once, then (with realtime on) keeps pulling in the scope every [POLL_MS]. */
    suspend fun start() {
        try {
            pull()
        } finally {
            if (config.enableRealtime) scope.launch {
                while (isActive) { delay(POLL_MS); runCatching { pull() } }
            }
        }
    }

    /** Fetches the events after [cursor]; a change of account starts the store over. */
    private suspend fun pull() {
        val email = (auth.status.value as? AuthStatus.SignedIn)?.email ?: return
        if (email != user) { store.clear(); cursor = 0; user = email }
        val res = api.get("${config.syncUrl.trimEnd('/')}/api/v1/sync/${config.appId}/pull?since=$cursor")
        check(res.status.isSuccess()) { "sync ${res.status.value}" }
        val page = json.decodeFromString<Page>(res.bodyAsText())
        store.append(page.events)
        cursor = page.cursor
    }

    @Serializable
    private data class Page(val events: List<StoredEvent>, val cursor: Long)

    private companion object {
        const val POLL_MS = 15_000L
        val json = Json { ignoreUnknownKeys = true }
    }
}

fun createEventSyncEngine(
    config: EventSyncConfig,
    auth: AuthClient,
    store: InMemoryEventStore,
    httpClient: HttpClient,
    scope: CoroutineScope,
): EventSyncEngine = EventSyncEngine(config, auth, store, httpClient, scope)
