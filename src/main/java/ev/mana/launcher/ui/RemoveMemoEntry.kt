package ev.mana.launcher.ui

import ev.mana.launcher.LauncherApp
import ev.mana.launcher.data.MemoInboxEntry

/**
 * Removes an entry from the memo inbox.
 */
internal class RemoveMemoEntry(private val container: LauncherApp.Container, private val entry: MemoInboxEntry) {
    /**
     * Only entry.id is passed, so removal matches by id alone.
     */
    suspend operator fun invoke() = container.prefs.removeMemoInbox(entry.id)
}
