/*
 * Shows a modal bottom sheet with a title and one labelled switch. The switch is fully controlled:
 * it shows showWordmark and reports each toggle through onSetShowWordmark without holding state of
 * its own, so it moves only when the caller passes the new value back in. Swiping the sheet away
 * or tapping outside it calls onDismiss, and the caller must then remove the sheet from
 * composition.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ev.mana.tokens.Mana
import ev.mana.tokens.Spacing

/** The launcher's settings: one switch that shows or hides the wordmark on the home page. */
@Composable
fun LauncherSettingsSheet(
    showWordmark: Boolean,
    onSetShowWordmark: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet state is remembered inside this composable, so every new appearance of the sheet
    // starts from the default state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(),
        containerColor = Mana.colors.surface,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text("Launcher-Einstellungen", color = Mana.colors.foreground, fontWeight = FontWeight.Bold, fontSize = 20.sp)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label all the width the switch leaves over, which pushes
                // the switch to the row's end.
                Text("Schriftzug anzeigen", color = Mana.colors.foreground, modifier = Modifier.weight(1f))
                Switch(checked = showWordmark, onCheckedChange = onSetShowWordmark)
            }
        }
    }
}
