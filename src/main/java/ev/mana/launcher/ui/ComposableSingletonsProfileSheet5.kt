package ev.mana.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static text only; any state read would break the untracked contract.
 */
internal val ComposableSingletonsProfileSheet5: @Composable RowScope.() -> Unit = {
	Text(text = "Baukasten im Browser öffnen")
}
