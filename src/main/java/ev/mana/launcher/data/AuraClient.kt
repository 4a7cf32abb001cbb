package ev.mana.launcher.data

import ev.mana.core.net.AuthenticatedApi
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Aura total read over the [AuthenticatedApi].
 *
 * Best-effort: any failure, a non-2xx response or missing consent reads as
 * "no number".
 */
class AuraClient(
    private val api: AuthenticatedApi,
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    /** The consenting total, or null when there is nothing to show. */
    suspend fun total(): Int? {
        return runCatching {
            val resp = api.get("$baseUrl/api/v1/aura/") { header(HttpHeaders.Accept, "application/json") }
            // This returns from total() itself, since runCatching is inline, so a non-2xx body is
            // never parsed.
            if (resp.status.value !in 200..299) return null
            val parsed = json.decodeFromString(AuraResp.serializer(), resp.bodyAsText())
            // Without consent the total is not shown.
            if (parsed.consent) parsed.balance?.totalAura else null
        }.getOrNull()
    }

    /**
     * A response without a consent field reads as false, so it shows no total.
     */
    @Serializable
    private data class AuraResp(
        val consent: Boolean = false,
        val balance: AuraBalance? = null,
    )

    @Serializable
    private data class AuraBalance(val totalAura: Int = 0, val currentRank: String = "")

    companion object {
        /**
         * Extra response fields are ignored rather than failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        const val DEFAULT_BASE_URL = "https://portal.example"
    }
}
