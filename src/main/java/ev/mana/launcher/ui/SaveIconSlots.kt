/*
 * Persists a map from slot number to string through the container's prefs when invoked.
 */
package ev.mana.launcher.ui

import ev.mana.launcher.LauncherApp

/**
 * Saves the icon slot assignments.
 */
internal class SaveIconSlots(private val container: LauncherApp.Container, private val newSlots: Map<Int, String>) {
    suspend operator fun invoke() = container.prefs.setIconSlots(newSlots)
}
