package ev.mana.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Constant label for a RowScope slot; it reads no state.
 */
internal val ComposableSingletonsProfileSheet2: @Composable RowScope.() -> Unit = {
	Text(text = "Foto auswählen")
}
