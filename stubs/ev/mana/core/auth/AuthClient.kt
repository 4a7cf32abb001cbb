// Stand-in for the maker's library ev.mana.core.auth: e-mail/password sign-in against the auth
// service, the session kept through a TokenStore and refreshed when its access token runs out.
package ev.mana.core.auth

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class StoredSession(val email: String, val accessToken: String, val refreshToken: String, val expiresAtMillis: Long)

/** Where [AuthClient] keeps its session across restarts. */
interface TokenStore {
    fun load(): StoredSession?
    fun save(session: StoredSession)
    fun clear()
}

sealed interface AuthStatus {
    data class SignedIn(val email: String) : AuthStatus
    /** bootstrap found no saved session. */
    data object Guest : AuthStatus
    /** Initial value, and after signOut(). */
    data object SignedOut : AuthStatus
    data class Failed(val error: String) : AuthStatus
    data object SigningIn : AuthStatus
    data object TwoFactorRequired : AuthStatus
}

class AuthClient(private val http: HttpClient, baseUrl: String, private val tokenStore: TokenStore) {
    private val base = baseUrl.trimEnd('/')
    private val _status = MutableStateFlow<AuthStatus>(AuthStatus.SignedOut)
    val status: StateFlow<AuthStatus> = _status.asStateFlow()
    private val lock = Mutex()
    @Volatile private var session: StoredSession? = null

    /** Restores the saved session; an expired access token is refreshed on first use. */
    suspend fun bootstrap() {
        session = tokenStore.load()
        _status.value = session?.let { AuthStatus.SignedIn(it.email) } ?: AuthStatus.Guest
    }

    suspend fun signIn(email: String, password: String) {
        _status.value = AuthStatus.SigningIn
        _status.value = try {
            val t = tokens("login", buildJsonObject { put("email", email); put("password", password) })
            if (t.twoFactorRequired) AuthStatus.TwoFactorRequired else { keep(email, t); AuthStatus.SignedIn(email) }
        } catch (e: Exception) {
            AuthStatus.Failed(e.message ?: e.toString())
        }
    }

    suspend fun signOut() {
        lock.withLock { session = null; tokenStore.clear() }
        _status.value = AuthStatus.SignedOut
    }

    /** The access token, refreshed first when it expires within 30 s. */
    suspend fun freshAccessToken(): String = lock.withLock {
        val s = session ?: throw IllegalStateException("Nicht angemeldet")
        if (s.expiresAtMillis - 30_000 > System.currentTimeMillis()) return s.accessToken
        keep(s.email, tokens("refresh", buildJsonObject { put("refreshToken", s.refreshToken) })).accessToken
    }

    private fun keep(email: String, t: Tokens): StoredSession =
        StoredSession(email, t.accessToken, t.refreshToken, System.currentTimeMillis() + t.expiresIn * 1000)
            .also { session = it; tokenStore.save(it) }

    private suspend fun tokens(action: String, body: JsonObject): Tokens {
        val res = http.post("$base/api/v1/auth/$action") {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        check(res.status.isSuccess()) { "$action ${res.status.value}" }
        return json.decodeFromString(res.bodyAsText())
    }

    @Serializable
    private data class Tokens(
        val accessToken: String = "",
        val refreshToken: String = "",
        val expiresIn: Long = 0,
        val twoFactorRequired: Boolean = false,
    )

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
