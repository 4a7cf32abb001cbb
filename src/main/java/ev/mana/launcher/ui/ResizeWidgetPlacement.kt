package ev.mana.launcher.ui

import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.WidgetPlacement

/**
 * Resize a widget to a new grid footprint. Persists the new span.
 */
internal suspend fun resizeWidgetPlacement(
    container: LauncherApp.Container,
    placement: WidgetPlacement,
    newWidth: Int,
    newHeight: Int,
) {
    // copy keeps appWidgetId and position; upsert writes the whole placement with the new span.
    container.prefs.upsertWidgetPlacement(placement.copy(wSpan = newWidth, hSpan = newHeight))
}
