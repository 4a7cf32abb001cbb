/*
 * Shows the app drawer in an animated visibility scope, passing it the current app list and
 * auto-focus flag. Launching an app first closes the drawer and then starts the app through the
 * container, while a long press stores the app in menuApp.
 */
package ev.mana.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.AppEntry

@Composable
internal fun AnimatedVisibilityScope.AppDrawerPanel(
    container: LauncherApp.Container,
    apps: State<List<AppEntry>>,
    drawerAutoFocus: State<Boolean>,
    drawerOpen: MutableState<Boolean>,
    menuApp: MutableState<AppEntry?>,
) {
    // The callbacks are remembered so AppDrawer gets the same lambda instances across
    // recompositions.
    AppDrawer(
        apps = apps.value,
        onLaunch = remember(container) { { app: AppEntry -> drawerOpen.value = false; container.installedApps.launch(app) } },
        onLongPress = remember { { app: AppEntry -> menuApp.value = app } },
        autoFocus = drawerAutoFocus.value,
    )
}
