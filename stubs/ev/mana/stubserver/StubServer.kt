// Stands in for the maker's services (auth, credits, aura portal, profile hub, wordeck sync,
// feedback), which cannot be had: one HTTP server on loopback that keeps their state in memory,
// seeded from seed.json, and answers from that state and the request. The app's client is sent
// here by the `mana.stub.url` setting (ev.mana.core.net); the original host arrives in
// `X-Mana-Host` and picks the service. Media (/media/<id>) are served whatever the host.
package ev.mana.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class StubServer private constructor(private val server: HttpServer, seed: Seed) {
    val url = "http://127.0.0.1:${server.address.port}"
    private val received = CopyOnWriteArrayList<String>()
    /** Feedback messages received, oldest first. */
    val feedback: List<String> get() = received

    // State; touched only on the server's single dispatch thread.
    private val accounts = seed.accounts
    private val media = seed.media.mapValuesTo(HashMap()) { (_, m) -> Media(m.type, Base64.getDecoder().decode(m.base64)) }
    private val wordeck = seed.wordeck
    private val access = HashMap<String, Pair<Account, Long>>() // token -> account, expiry millis
    private val refresh = HashMap<String, Account>()
    private val jobs = HashMap<String, Job>()
    private var nextId = 0

    fun stop() = server.stop(0)

    private class Reply(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")
    private class Media(val type: String, val bytes: ByteArray)
    private class Job(val id: String, val owner: Account, val sourceMediaId: String, var polls: Int = 0, var cutoutMediaId: String? = null)

    private fun json(code: Int, body: JsonElement) = Reply(code, body.toString().toByteArray())
    private fun fail(code: Int, error: String) = json(code, buildJsonObject { put("error", error) })
    private fun id(prefix: String) = "$prefix${++nextId}"
    private fun mediaUrl(id: String?) = id?.let { "$url/media/$it" }

    private fun handle(ex: HttpExchange) {
        val r = try { route(ex) } catch (e: Exception) { fail(400, e.message ?: "bad request") }
        ex.responseHeaders.set("Content-Type", r.type)
        ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
        if (r.body.isNotEmpty()) ex.responseBody.write(r.body)
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        if (method == "GET" && path.startsWith("/media/")) {
            val m = media[path.removePrefix("/media/")] ?: return fail(404, "no such media")
            return Reply(200, m.bytes, m.type)
        }
        val host = ex.requestHeaders.getFirst("X-Mana-Host")
        if (host == "auth.mana.how") return auth("$method $path", body)
        val (user, expires) = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { access[it] }
            ?: return fail(401, "unauthorized")
        if (expires < System.currentTimeMillis()) return fail(401, "token expired")
        return when ("$method $host$path") {
            "GET credits.example/api/v1/credits/balance" -> json(200, buildJsonObject { put("balance", user.credits) })
            "GET portal.example/api/v1/aura/" -> json(200, buildJsonObject {
                put("consent", user.aura.consent)
                if (user.aura.consent) put("balance", buildJsonObject {
                    put("totalAura", user.aura.totalAura); put("currentRank", user.aura.currentRank)
                })
            })
            "GET sync2.deckapp.example/api/v1/sync/wordeck/pull" -> {
                val since = ex.requestURI.query?.substringAfter("since=", "0")?.substringBefore('&')?.toInt() ?: 0
                val events = wordeck.drop(since).filter { it["attributedToUserId"]?.jsonPrimitive?.content == user.id }
                json(200, buildJsonObject { put("events", JsonArray(events)); put("cursor", wordeck.size) })
            }
            "POST feedback.example/api/v1/feedback" -> {
                val message = text(body, "message")
                received += message
                println("[stub] feedback from ${user.email}: $message")
                Reply(204)
            }
            else -> if (host == "hub.example" && path.startsWith("/api/v1/profile/")) {
                hub(user, method, path.removePrefix("/api/v1/profile/").split('/'), ex, body)
            } else fail(404, "no route $method $host$path")
        }
    }

    private fun text(body: ByteArray, key: String) =
        Json.parseToJsonElement(body.decodeToString()).jsonObject[key]?.jsonPrimitive?.content ?: error("$key missing")

    private fun auth(route: String, body: ByteArray): Reply = when (route) {
        "POST /api/v1/auth/login" -> {
            val a = accounts.find { it.email.equals(text(body, "email"), ignoreCase = true) }
            when {
                a == null || a.password != text(body, "password") -> fail(401, "invalid credentials")
                a.twoFactor -> json(200, buildJsonObject { put("twoFactorRequired", true) })
                else -> tokens(a, UUID.randomUUID().toString().also { refresh[it] = a })
            }
        }
        "POST /api/v1/auth/refresh" -> {
            val token = text(body, "refreshToken")
            refresh[token]?.let { tokens(it, token) } ?: fail(401, "invalid refresh token")
        }
        else -> fail(404, "no route $route")
    }

    private fun tokens(a: Account, refreshToken: String): Reply {
        val token = UUID.randomUUID().toString()
        access[token] = a to System.currentTimeMillis() + TOKEN_SECONDS * 1000
        return json(200, buildJsonObject {
            put("accessToken", token); put("refreshToken", refreshToken); put("expiresIn", TOKEN_SECONDS)
        })
    }

    private fun avatarJson(a: Avatar) = buildJsonObject {
        put("id", a.id); put("isPrimary", a.isPrimary); put("kind", a.kind)
        put("thumbUrl", mediaUrl(a.cutoutMediaId)); put("cutoutUrl", mediaUrl(a.cutoutMediaId))
        put("depthUrl", mediaUrl(a.depthMediaId)); put("createdAt", a.createdAt)
    }

    private fun hub(user: Account, method: String, seg: List<String>, ex: HttpExchange, body: ByteArray): Reply {
        val avatar = seg.getOrNull(1)?.let { id -> user.avatars.find { it.id == id } }
        return when {
            method == "GET" && seg == listOf("avatars") ->
                json(200, buildJsonObject { put("items", JsonArray(user.avatars.map(::avatarJson))) })
            method == "POST" && seg == listOf("avatar") -> {
                val req = Json.parseToJsonElement(body.decodeToString()).jsonObject
                fun mediaId(key: String) = req[key]?.jsonPrimitive?.content?.also { require(it in media) { "no media $it" } }
                val a = Avatar(id("av"), "photo_3d", mediaId("cutoutMediaId") ?: error("cutoutMediaId missing"),
                    mediaId("depthMediaId"), mediaId("sourceMediaId"), Instant.now().toString())
                user.avatars.forEach { it.isPrimary = false }
                user.avatars += a.apply { isPrimary = true }
                json(201, avatarJson(a))
            }
            method == "PUT" && seg.size == 3 && seg[0] == "avatar" && seg[2] == "primary" && avatar != null -> {
                user.avatars.forEach { it.isPrimary = it === avatar }
                Reply(204)
            }
            method == "DELETE" && seg.size == 2 && seg[0] == "avatar" && avatar != null -> {
                user.avatars -= avatar
                if (avatar.isPrimary) user.avatars.firstOrNull()?.isPrimary = true
                Reply(204)
            }
            method == "POST" && seg == listOf("photo-3d") -> {
                val parts = multipart(ex.requestHeaders.getFirst("Content-Type").orEmpty(), body)
                require(!parts["consent"].isNullOrBlank()) { "consent missing" }
                val jpeg = parts["file"] ?: error("file missing")
                val source = id("m").also { media[it] = Media("image/jpeg", jpeg.toByteArray(Charsets.ISO_8859_1)) }
                val job = Job(id("job"), user, source).also { jobs[it.id] = it }
                json(202, buildJsonObject { put("jobId", job.id); put("status", "processing") })
            }
            method == "GET" && seg.size == 2 && seg[0] == "photo-3d" -> {
                val job = jobs[seg[1]]?.takeIf { it.owner === user } ?: return fail(404, "no such job")
                // The first poll finds the job running; later ones find the uploaded photo as the cut-out.
                if (++job.polls > 1 && job.cutoutMediaId == null) {
                    job.cutoutMediaId = id("m").also { media[it] = media.getValue(job.sourceMediaId) }
                }
                json(200, buildJsonObject {
                    put("jobId", job.id); put("status", if (job.cutoutMediaId == null) "processing" else "done")
                    put("cutoutUrl", mediaUrl(job.cutoutMediaId)); put("depthUrl", JsonNull)
                    put("cutoutMediaId", job.cutoutMediaId); put("depthMediaId", JsonNull)
                    put("sourceMediaId", job.sourceMediaId); put("error", JsonNull)
                })
            }
            else -> fail(404, "no route $method ${seg.joinToString("/")}")
        }
    }

    /** The parts of a multipart/form-data body by name, as ISO-8859-1 text (one char per byte). */
    private fun multipart(contentType: String, body: ByteArray): Map<String, String> {
        val boundary = contentType.substringAfter("boundary=", "").ifEmpty { error("no boundary") }
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        }.toMap()
    }

    @Serializable
    private class Seed(val accounts: List<Account>, val media: Map<String, SeedMedia>, val wordeck: List<JsonObject>)

    @Serializable
    private class SeedMedia(val type: String, val base64: String)

    @Serializable
    private class Account(
        val id: String,
        val email: String,
        val password: String,
        val twoFactor: Boolean = false,
        val credits: Int,
        val aura: Aura,
        val avatars: MutableList<Avatar> = mutableListOf(),
    )

    @Serializable
    private class Aura(val consent: Boolean, val totalAura: Int = 0, val currentRank: String = "")

    @Serializable
    private class Avatar(
        val id: String,
        val kind: String,
        val cutoutMediaId: String,
        val depthMediaId: String? = null,
        val sourceMediaId: String? = null,
        val createdAt: String,
        var isPrimary: Boolean = false,
    )

    companion object {
        private const val TOKEN_SECONDS = 3600

        /** Starts a fresh server (state from seed.json) on a free loopback port. */
        fun start(): StubServer {
            val seed = Json.decodeFromString<Seed>(
                StubServer::class.java.getResource("seed.json")!!.readText(),
            )
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            return StubServer(http, seed).also { s -> http.createContext("/") { s.handle(it) }; http.start() }
        }
    }
}
