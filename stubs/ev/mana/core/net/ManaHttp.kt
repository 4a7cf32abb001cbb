// Stand-in for the maker's library ev.mana.core.net: the app's HTTP client and bearer-authorised GETs.
package ev.mana.core.net

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Url

/**
 * When the system property `mana.stub.url` (else the environment variable `MANA_STUB_URL`) is set,
 * every request goes to that server instead of the host in its URL; path and query stay, and the
 * original host travels in the `X-Mana-Host` header. Read at each request.
 */
private val StubRedirect = createClientPlugin("ManaStubRedirect") {
    onRequest { request, _ ->
        val stub = System.getProperty("mana.stub.url") ?: System.getenv("MANA_STUB_URL") ?: return@onRequest
        val to = Url(stub)
        request.headers["X-Mana-Host"] = request.url.host
        request.url.protocol = to.protocol
        request.url.host = to.host
        request.url.port = to.port
    }
}

fun manaHttpClient(engine: HttpClientEngine): HttpClient = HttpClient(engine) { install(StubRedirect) }

/** GETs with the session's bearer token. */
class AuthenticatedApi(private val http: HttpClient, private val auth: AuthClient) {
    suspend fun get(url: String, block: HttpRequestBuilder.() -> Unit = {}): HttpResponse {
        val token = auth.freshAccessToken()
        return http.get(url) { bearerAuth(token); block() }
    }
}
