/*
 * Picks the save button's text: a progress label while isSaving(saving) is true, otherwise the
 * set-as-profile-picture label.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** "Als Profilbild setzen" label. */
@Composable
fun RowScope.SaveButtonLabel(saving: MutableState<Boolean>) {
    Text(if (isSaving(saving)) "Speichert…" else "Als Profilbild setzen")
}
