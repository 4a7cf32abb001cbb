package ev.mana.ui

import android.content.Context
import ev.mana.core.auth.StoredSession
import ev.mana.core.auth.TokenStore
import kotlinx.serialization.json.Json

/** Keeps the session as JSON in SharedPreferences, so it survives restarts. */
class ManaTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences("mana_session", Context.MODE_PRIVATE)

    // A session that no longer decodes counts as none.
    override fun load(): StoredSession? =
        prefs.getString(KEY, null)?.let { runCatching { Json.decodeFromString<StoredSession>(it) }.getOrNull() }

    override fun save(session: StoredSession) {
        prefs.edit().putString(KEY, Json.encodeToString(session)).commit()
    }

    override fun clear() {
        prefs.edit().remove(KEY).commit()
    }

    private companion object {
        const val KEY = "session"
    }
}
