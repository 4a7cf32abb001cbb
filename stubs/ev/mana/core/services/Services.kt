// Stand-in for the maker's library ev.mana.core.services: the credits and feedback services.
package ev.mana.core.services

import ev.mana.core.auth.AuthClient
import ev.mana.core.net.AuthenticatedApi
import io.ktor.client.HttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable
data class CreditBalance(val balance: Int)

class CreditsClient(private val api: AuthenticatedApi, baseUrl: String = "https://credits.example") {
    private val base = baseUrl.trimEnd('/')

    /** Throws on a non-2xx answer. */
    suspend fun balance(): CreditBalance {
        val res = api.get("$base/api/v1/credits/balance")
        check(res.status.isSuccess()) { "credits ${res.status.value}" }
        return json.decodeFromString(res.bodyAsText())
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

class FeedbackClient(private val http: HttpClient, private val auth: AuthClient, baseUrl: String = "https://feedback.example") {
    private val base = baseUrl.trimEnd('/')

    /** Throws on a non-2xx answer. */
    suspend fun send(message: String) {
        val token = auth.freshAccessToken()
        val res = http.post("$base/api/v1/feedback") {
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("message", message) }.toString())
        }
        check(res.status.isSuccess()) { "Senden fehlgeschlagen (${res.status.value})." }
    }
}
