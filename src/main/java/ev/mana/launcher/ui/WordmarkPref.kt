/*
 * The boolean is fixed at construction, and each invoke writes that same value to the container's
 * prefs.
 */
package ev.mana.launcher.ui

import ev.mana.launcher.LauncherApp

/**
 * Stores the show-wordmark preference.
 */
internal class WordmarkPref(private val container: LauncherApp.Container, private val showWordmark: Boolean) {
    suspend operator fun invoke() = container.prefs.setShowWordmark(showWordmark)
}
