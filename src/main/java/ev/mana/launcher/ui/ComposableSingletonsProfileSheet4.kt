package ev.mana.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Constant label; changing it needs no key change in the object.
 */
internal val ComposableSingletonsProfileSheet4: @Composable RowScope.() -> Unit = {
	Text(text = "Nochmal")
}
