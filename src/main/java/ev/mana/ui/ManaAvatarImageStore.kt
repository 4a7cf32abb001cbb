package ev.mana.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.net.AuthenticatedApi
import ev.mana.launcher.data.ProfileClient
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.isSuccess

/** The signed-in user's primary avatar image, loaded with the session's token and kept in memory per email. */
class ManaAvatarImageStore(http: HttpClient, private val auth: AuthClient) {
    private val profile = ProfileClient(http, auth)
    private val api = AuthenticatedApi(http, auth)
    private var cached: Pair<String, ImageBitmap?>? = null

    /** Null when signed out, when the user has no avatar, or when loading fails. */
    suspend fun avatar(): ImageBitmap? {
        val email = (auth.status.value as? AuthStatus.SignedIn)?.email ?: return null
        cached?.let { (who, image) -> if (who == email) return image }
        // A failure is not kept, so the next call tries again.
        return runCatching {
            val items = profile.avatars()
            (items.firstOrNull { it.isPrimary } ?: items.firstOrNull())?.let {
                val res = api.get(it.thumbUrl)
                check(res.status.isSuccess())
                val bytes = res.bodyAsBytes()
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }.onSuccess { cached = email to it }.getOrNull()
    }
}
