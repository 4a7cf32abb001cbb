package ev.mana.launcher.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.unit.dp
import ev.mana.launcher.data.AppEntry

/** An app's glyph; Mana's own is desaturated to a light grey via a ColorMatrix, others are tinted flat light grey. */
@Composable
fun MonochromeGlyph(entry: AppEntry, modifier: Modifier = Modifier, size: Int = 50) {
    // Rebuilt only when isMana changes.
    val filter = remember(entry.isMana) {
        // Each channel becomes 0.34 of a weighted sum plus 104, so black maps to grey 104 and
        // white to about 191; alpha passes through.
        if (entry.isMana) {
            // Luminance-weighted grey, compressed and lifted towards light grey.
            ColorFilter.colorMatrix(
                ColorMatrix(
                    floatArrayOf(
                        0.072284f, 0.24316801f, 0.024548f, 0f, 104f,
                        0.072284f, 0.24316801f, 0.024548f, 0f, 104f,
                        0.072284f, 0.24316801f, 0.024548f, 0f, 104f,
                        0f, 0f, 0f, 1f, 0f,
                    ),
                ),
            )
        } else {
            // SrcIn keeps the glyph's alpha shape and replaces every colour with the flat grey.
            ColorFilter.tint(Color(0xFFEDEDED), BlendMode.SrcIn)
        }
    }
    Image(
        bitmap = entry.glyph,
        contentDescription = entry.label,
        modifier = modifier.size(size.dp),
        colorFilter = filter,
    )
}
