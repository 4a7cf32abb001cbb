package ev.mana.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed text with no state reads, so nothing invalidates this lambda.
 */
internal val ComposableSingletonsProfileSheet3: @Composable RowScope.() -> Unit = {
	Text(text = "Anderes Foto")
}
