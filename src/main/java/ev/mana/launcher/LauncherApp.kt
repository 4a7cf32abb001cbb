package ev.mana.launcher

import android.app.Application
import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.TokenStore
import ev.mana.core.net.AuthenticatedApi
import ev.mana.core.net.manaHttpClient
import ev.mana.core.services.CreditsClient
import ev.mana.launcher.data.AuraClient
import ev.mana.launcher.data.InstalledAppsRepository
import ev.mana.launcher.data.LauncherPrefs
import ev.mana.launcher.data.ProfileClient
import ev.mana.launcher.data.TodaySource
import ev.mana.launcher.data.WidgetHostController
import ev.mana.ui.ManaAvatarImageStore
import ev.mana.ui.ManaTokenStore
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-scoped singletons for the launcher, shared by every screen through [container].
 */
class LauncherApp : Application() {
    lateinit var container: Container
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned before the two calls below, which both read it; reading the lateinit container
        // earlier throws.
        container = Container(this)
        // Start loading the installed apps, then restore the Mana session in the background.
        container.installedApps.start()
        // The scope has no dispatcher, so bootstrap runs on Dispatchers.Default and onCreate does
        // not wait for it.
        container.scope.launch { container.auth.bootstrap() }
    }

    class Container(app: Application) {
        /**
         * SupervisorJob keeps one failing child from cancelling this scope, which the
         * repositories, TodaySource and the memo receiver all share.
         */
        val scope = CoroutineScope(SupervisorJob())
        val prefs = LauncherPrefs(app)
        val installedApps = InstalledAppsRepository(app, scope)
        val widgets = WidgetHostController(app)
        // One HTTP client, one token store and one AuthClient shared by the Mana service
        // clients below.
        private val http = manaHttpClient(OkHttp.create())
        val tokenStore: TokenStore = ManaTokenStore(app)
        val auth = AuthClient(http, AUTH_URL, tokenStore)
        val avatarStore = ManaAvatarImageStore(http, auth)
        private val authApi = AuthenticatedApi(http, auth)
        val credits = CreditsClient(authApi)
        val aura = AuraClient(authApi)
        val profile = ProfileClient(http, auth)
        /**
         * Gets the same auth, credits and aura instances as the rest of the container, so it sees
         * the same session.
         */
        val today = TodaySource(auth, credits, aura, http, scope, AUTH_URL)

        companion object {
            const val AUTH_URL = "https://auth.mana.how"
        }
    }
}
