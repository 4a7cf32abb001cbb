package ev.mana.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Constant close label; it reads no state, so it stays untracked.
 */
internal val ComposableSingletonsManaFeedback2: @Composable RowScope.() -> Unit = {
	Text(text = "Schließen")
}
