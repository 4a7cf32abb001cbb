package ev.mana.launcher.ui

import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.WidgetPlacement

/**
 * Move a widget to a new grid cell. Persists the new position.
 */
internal suspend fun moveWidgetPlacement(
    container: LauncherApp.Container,
    placement: WidgetPlacement,
    newX: Int,
    newY: Int,
) {
    // Only appWidgetId and the coordinates are passed, so the stored span is left as it is.
    container.prefs.moveWidgetPlacement(placement.appWidgetId, newX, newY)
}
