package ev.mana.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import ev.mana.launcher.data.dataStore
import ev.mana.stubserver.StubServer
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowLooper

/** Records what the launcher starts through LauncherApps (Robolectric leaves both calls unshadowed). */
@Implements(LauncherApps::class)
class RecordingLauncherApps : ShadowLauncherApps() {
    companion object { val started = mutableListOf<String>() }

    @Implementation
    fun startMainActivity(c: ComponentName, u: UserHandle, r: Rect?, o: Bundle?) { started += "main:" + c.packageName }

    @Implementation
    override fun startAppDetailsActivity(c: ComponentName, u: UserHandle, r: Rect?, o: Bundle?) { started += "info:" + c.packageName }
}

val app: LauncherApp get() = ApplicationProvider.getApplicationContext()

/**
 * Installs a launchable app on the host's side: package manager (launch intent) and LauncherApps,
 * then tells the launcher that a package was added. Without the Robolectric native graphics mode
 * the label reads back as the package name.
 */
fun installApp(pkg: String, activity: String = "$pkg.MainActivity") {
    val component = ComponentName(pkg, activity)
    val pm = shadowOf(app.packageManager)
    pm.addActivityIfNotPresent(component)
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val info = app.packageManager.getActivityInfo(component, 0).apply { nonLocalizedLabel = pkg.substringAfterLast('.') }
    val internal = Class.forName("android.content.pm.LauncherActivityInfoInternal")
    val internalInfo = internal.getConstructor(
        ActivityInfo::class.java, Class.forName("android.content.pm.IncrementalStatesInfo"), UserHandle::class.java,
    ).newInstance(info, null, Process.myUserHandle())
    val launcherInfo = LauncherActivityInfo::class.java.getDeclaredConstructor(Context::class.java, internal)
        .apply { isAccessible = true }.newInstance(app, internalInfo)
    val launcherApps = shadowOf(app.getSystemService(LauncherApps::class.java))
    launcherApps.addActivity(Process.myUserHandle(), launcherInfo)
    launcherApps.notifyPackageAdded(pkg)
    // The launcher reloads its list on a background thread.
    ShadowLooper.idleMainLooper()
    val deadline = System.currentTimeMillis() + 5_000
    while (app.container.installedApps.apps.value.none { it.packageName == pkg } && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
    }
}

/** Waits until an app's glyph or icon (content description: its package) is on screen. */
fun AndroidComposeTestRule<*, *>.awaitGlyph(pkg: String) =
    waitUntil(5_000) { onAllNodesWithContentDescription(pkg).fetchSemanticsNodes().isNotEmpty() }

/** The three Mana capture apps and one other app. */
val manaApps = listOf("ev.mana.memoro", "ev.mana.viadocu", "ev.mana.nutriphi")
const val OTHER_APP = "org.example.notes"

/** Fresh state for a test: empty launcher prefs, the stand-in server, the app's client pointed at it. */
fun startStubs(): StubServer {
    runBlocking { app.dataStore.edit { it.clear() } }
    RecordingLauncherApps.started.clear()
    return StubServer.start().also { System.setProperty("mana.stub.url", it.url) }
}

/**
 * Ends the test's background work before the server: an app load still running while Robolectric
 * resets LocaleList for the next test fails that test.
 */
fun stopStubs(server: StubServer) {
    val job = app.container.scope.coroutineContext.job
    job.cancelChildren()
    runBlocking { withTimeoutOrNull(5_000) { job.children.forEach { it.join() } } }
    server.stop()
}
