package ev.mana.launcher.data

import ev.mana.core.auth.AuthClient
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * The user's photo-derived avatars: photo-3d jobs and the avatar set.
 * Every endpoint here is a hub call authorised with a fresh bearer token.
 */
class ProfileClient(
    private val http: HttpClient,
    private val auth: AuthClient,
    hubBaseUrl: String = "https://hub.example",
) {
    /**
     * Trimming the trailing slash keeps "$base/api/..." from holding a double slash when the base
     * URL ends in "/".
     */
    private val base = hubBaseUrl.trimEnd('/')
    /**
     * Unknown response fields are ignored, so extra fields from the hub don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A token is fetched for every request, not cached in this class.
     */
    private suspend fun bearer(): String = "Bearer ${auth.freshAccessToken()}"

    /** Uploads one photo with its consent and starts a photo-3d job. Returns the job handle. */
    suspend fun startPhoto3d(jpeg: ByteArray, consent: String): Photo3dStart {
        // The random hex suffix makes the boundary unlikely to appear inside the JPEG bytes, which
        // would cut the part short.
        val boundary = "----profile" + UUID.randomUUID().toString().replace("-", "")
        // multipart/form-data body built by hand.
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"consent\"\r\n\r\n" +
            "$consent\r\n"
        val fileHead =
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"profile.jpg\"\r\n" +
                "Content-Type: image/jpeg\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        // The header text is plain ASCII apart from consent; this charset writes one byte per
        // character.
        val headBytes = head.toByteArray(Charsets.ISO_8859_1)
        val fileHeadBytes = fileHead.toByteArray(Charsets.ISO_8859_1)
        val tailBytes = tail.toByteArray(Charsets.ISO_8859_1)
        // Order matters: consent part, file part headers, raw JPEG, then the tail, whose leading
        // CRLF ends the file part before the closing "--boundary--".
        val body = ByteArrayOutputStream().apply {
            write(headBytes); write(fileHeadBytes); write(jpeg); write(tailBytes)
        }.toByteArray()
        val res = http.prepareRequest {
            url("$base/api/v1/profile/photo-3d")
            header(HttpHeaders.Authorization, bearer())
            header(HttpHeaders.ContentType, "multipart/form-data; boundary=$boundary")
            setBody(body)
            method = HttpMethod.Post
        }.execute()

        // A non-2xx status throws IllegalArgumentException carrying the code, and the body is not
        // decoded.
        require(res.status.value in 200..299) { "photo-3d upload ${res.status.value}" }
        return json.decodeFromString<Photo3dStart>(res.bodyAsText())
    }

    /** Polls a photo-3d job by its id. */
    suspend fun photo3dStatus(jobId: String): Photo3dStatus {
        val res = http.prepareRequest {
            url("$base/api/v1/profile/photo-3d/$jobId")
            header(HttpHeaders.Authorization, bearer())
            method = HttpMethod.Get
        }.execute()
        return json.decodeFromString(res.bodyAsText())
    }

    /** The user's avatar set. */
    suspend fun avatars(): List<ProfileAvatar> {
        val res = http.prepareRequest {
            url("$base/api/v1/profile/avatars")
            header(HttpHeaders.Authorization, bearer())
            method = HttpMethod.Get
        }.execute()
        return json.decodeFromString<AvatarsResponse>(res.bodyAsText()).items
    }

    /**
     * Stores a hub-hosted cutout as an avatar. The depth and source media ids
     * are sent only when given.
     */
    suspend fun setAvatar(cutoutMediaId: String, depthMediaId: String?, sourceMediaId: String?) {
        // For ids "a", null, "s" this builds {"cutoutMediaId":"a","sourceMediaId":"s"};
        // JsonPrimitive adds the quotes and escapes.
        val body = buildString {
            // ids are written as escaped JSON string literals
            append("""{"cutoutMediaId":""").append(JsonPrimitive(cutoutMediaId).toString())
            if (depthMediaId != null) append(""","depthMediaId":""").append(JsonPrimitive(depthMediaId).toString())
            if (sourceMediaId != null) append(""","sourceMediaId":""").append(JsonPrimitive(sourceMediaId).toString())
            append("}")
        }
        http.prepareRequest {
            url("$base/api/v1/profile/avatar")
            header(HttpHeaders.Authorization, bearer())
            contentType(ContentType.Application.Json)
            setBody(body)
            method = HttpMethod.Post
        }.execute()
    }

    /** Sets an existing owned avatar as primary (PUT /avatar/{id}/primary). */
    suspend fun setPrimary(id: String) {
        http.prepareRequest {
            url("$base/api/v1/profile/avatar/$id/primary")
            header(HttpHeaders.Authorization, bearer())
            method = HttpMethod.Put
        }.execute()
    }

    suspend fun delete(id: String) {
        http.prepareRequest {
            url("$base/api/v1/profile/avatar/$id")
            header(HttpHeaders.Authorization, bearer())
            method = HttpMethod.Delete
        }.execute()
    }
}
