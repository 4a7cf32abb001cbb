package ev.mana.launcher.data

import android.app.Application
import android.content.Context
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Build
import android.os.UserHandle
import android.os.UserManager
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** The launchable activities of every user profile, sorted by label and reloaded when packages change. */
class InstalledAppsRepository(private val app: Application, private val scope: CoroutineScope) {
    private val launcherApps = app.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    // One load at a time, in the order asked, so an older list never replaces a newer one.
    private val loader = Dispatchers.Default.limitedParallelism(1)
    private val _apps = MutableStateFlow<List<AppEntry>>(emptyList())
    val apps: StateFlow<List<AppEntry>> = _apps

    /** Loads once and registers for package changes; any change reloads the whole list. */
    fun start() {
        launcherApps.registerCallback(object : LauncherApps.Callback() {
            override fun onPackageRemoved(packageName: String, user: UserHandle) = reload()
            override fun onPackageAdded(packageName: String, user: UserHandle) = reload()
            override fun onPackageChanged(packageName: String, user: UserHandle) = reload()
            override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) = reload()
            override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) = reload()
        })
        reload()
    }

    private fun reload() {
        scope.launch(loader) {
            val users = (app.getSystemService(Context.USER_SERVICE) as UserManager).userProfiles
            _apps.value = users.flatMap { user -> launcherApps.getActivityList(null, user).map(::entry) }
                .sortedBy { it.label.lowercase() }
        }
    }

    private fun entry(info: LauncherActivityInfo): AppEntry {
        val icon = info.getIcon(0)
        // The adaptive icon's monochrome layer (API 33+) is the themed glyph; without one the icon serves.
        val mono = if (Build.VERSION.SDK_INT >= 33) (icon as? AdaptiveIconDrawable)?.monochrome else null
        return AppEntry(
            label = info.label.toString(),
            packageName = info.componentName.packageName,
            componentName = info.componentName,
            user = info.user,
            icon = icon.toBitmap().asImageBitmap(),
            glyph = (mono ?: icon).toBitmap().asImageBitmap(),
        )
    }

    fun launch(app: AppEntry) = launcherApps.startMainActivity(app.componentName, app.user, null, null)

    fun openAppInfo(app: AppEntry) = launcherApps.startAppDetailsActivity(app.componentName, app.user, null, null)
}
