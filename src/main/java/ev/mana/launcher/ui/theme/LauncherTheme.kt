/*
 * Chooses a Material colour scheme from darkTheme and gives it to MaterialTheme for the content.
 * The dark scheme maps the Mana colour tokens onto Material roles, with a pure black background.
 * The light branch uses Material's default light scheme and takes no Mana colours. Roles that are
 * not named keep the defaults of their scheme.
 */
package ev.mana.launcher.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import ev.mana.tokens.Mana

/** The launcher's MaterialTheme; the dark scheme takes its colours from [Mana.colors]. */
@Composable
fun LauncherTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val c = Mana.colors
    val scheme = if (darkTheme) {
        darkColorScheme(
            primary = c.primary,
            onPrimary = c.primaryForeground,
            background = Color.Black,
            onBackground = c.foreground,
            surface = c.surface,
            onSurface = c.foreground,
            surfaceContainerLow = c.surface,
            onSurfaceVariant = c.mutedForeground,
            error = c.error,
        )
    } else {
        lightColorScheme()
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
