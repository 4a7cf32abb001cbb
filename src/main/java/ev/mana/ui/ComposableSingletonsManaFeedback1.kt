package ev.mana.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Constant cancel label for a RowScope slot such as TextButton content.
 */
internal val ComposableSingletonsManaFeedback1: @Composable RowScope.() -> Unit = {
	Text(text = "Abbrechen")
}
