package ev.mana.launcher.ui

import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.WidgetPlacement

/**
 * Remove a widget from the grid by deleting its stored placement.
 */
internal suspend fun removeWidgetPlacement(
    container: LauncherApp.Container,
    placement: WidgetPlacement,
) {
    // Only appWidgetId identifies the entry; all other placement fields are ignored.
    container.prefs.removeWidgetPlacement(placement.appWidgetId)
}
