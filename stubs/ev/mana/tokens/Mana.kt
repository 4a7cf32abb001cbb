// Stand-in for the maker's library ev.mana.tokens: the design tokens, a dark palette for the black launcher.
package ev.mana.tokens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

data class ManaColors(
    val surface: Color,
    val foreground: Color,
    val primary: Color,
    val primaryForeground: Color,
    val mutedForeground: Color,
    val error: Color,
)

object Mana {
    val colors = ManaColors(
        surface = Color(0xFF16161A),
        foreground = Color(0xFFF4F4F5),
        primary = Color(0xFF8B7CF6),
        primaryForeground = Color(0xFF0B0B0F),
        mutedForeground = Color(0xFFA1A1AA),
        error = Color(0xFFF87171),
    )
}

object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 16.dp
    val lg = 24.dp
}

object Radius {
    val md = 8.dp
    val lg = 16.dp
}
