package ev.mana.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

/**
 * Receives the broadcast sent when a memo finishes and adds the memo to the launcher's
 * inbox in [ev.mana.launcher.data.LauncherPrefs].
 */
class MemoDoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_MEMO_DONE) return
        // A missing or blank id drops the broadcast. A missing headline becomes an empty string.
        val memoId = intent.getStringExtra(EXTRA_MEMO_ID)?.takeIf { it.isNotBlank() } ?: return
        val headline = intent.getStringExtra(EXTRA_HEADLINE).orEmpty()
        // Any other Application class ignores the broadcast.
        val app = context.applicationContext as? LauncherApp ?: return
        // goAsync keeps the receiver alive until the inbox write has finished.
        val pending = goAsync()
        app.container.scope.launch {
            try {
                app.container.prefs.addMemoInbox(memoId, headline, System.currentTimeMillis())
            } finally {
                // Runs in finally so the receiver is released even if the inbox write throws.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_MEMO_DONE = "ev.mana.memoro.MEMO_DONE"
        const val EXTRA_MEMO_ID = "memoId"
        const val EXTRA_HEADLINE = "headline"
    }
}
