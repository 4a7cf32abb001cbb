package ev.mana.launcher.ui

import ev.mana.launcher.LauncherApp

/**
 * Refreshes the container's today source.
 */
internal class TodayRefresh(private val container: LauncherApp.Container) {
    /**
     * Suspends until the today source's refresh returns, so call it from a coroutine.
     */
    suspend operator fun invoke() = container.today.refresh()
}
