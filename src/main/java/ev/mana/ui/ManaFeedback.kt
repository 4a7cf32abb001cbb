/*
 * Two composables let a user send free-text feedback. The card holds a flag that shows the dialog.
 * The dialog collects a message, passes the trimmed text to FeedbackClient.send in a coroutine,
 * and then replaces the input field with a thank-you text. Its local states busy, status and sent
 * decide which buttons are shown and enabled, and the card clears its flag only when the dialog
 * calls onDismiss.
 */
package ev.mana.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ev.mana.core.services.FeedbackClient
import kotlinx.coroutines.launch

/**
 * Feedback-Dialog, der die eingegebene Nachricht über den [FeedbackClient] abschickt.
 */
@Composable
fun ManaFeedbackDialog(
    client: FeedbackClient,
    onDismiss: () -> Unit,
    title: String = "Feedback",
    hint: String = "Was fehlt, was nervt, was gefällt?",
) {
    // The scope is tied to the dialog's composition, so a send that is still running is cancelled
    // if the dialog leaves composition.
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds the text of the last send error. Null hides the error line, and each new send attempt
    // clears it.
    var status by remember { mutableStateOf<String?>(null) }
    // Once true, this never goes back to false. Only the thank-you text and a close button remain,
    // so one dialog instance cannot send twice.
    var sent by remember { mutableStateOf(false) }

    // Outside taps and back presses are ignored while busy, so the dialog stays open until the
    // send finishes.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            if (sent) {
                TextButton(onClick = onDismiss) { Text("Schließen") }
            } else {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Setting busy first disables the send button, the cancel button and
                            // the text field, which blocks a second launch while this one runs.
                            busy = true
                            status = null
                            try {
                                // The button is enabled only for a non-blank message, so the
                                // trimmed text is never empty here.
                                client.send(message.trim())
                                sent = true
                            } catch (e: Exception) {
                                // sent stays false, so the field keeps its text and the user can
                                // retry.
                                status = e.message ?: "Senden fehlgeschlagen."
                            } finally {
                                // Runs after both success and failure, so the controls re-enable
                                // after an error.
                                busy = false
                            }
                        }
                    },
                    enabled = !busy && message.isNotBlank(),
                ) { Text(if (busy) "Sende…" else "Senden") }
            }
        },
        dismissButton = {
            if (!sent) {
                TextButton(onClick = onDismiss, enabled = !busy) { Text("Abbrechen") }
            }
        },
        title = { Text(title) },
        text = {
            Column {
                if (sent) {
                    Text(
                        "Danke! Dein Feedback ist angekommen.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    OutlinedTextField(
                        value = message,
                        onValueChange = { message = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(hint) },
                        minLines = 3,
                    )
                    status?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
    )
}

/**
 * Karte "Feedback geben", die beim Antippen den Feedback-Dialog öffnet.
 */
@Composable
fun ManaFeedbackCard(
    client: FeedbackClient,
    title: String = "Feedback geben",
    subtitle: String = "Sag uns, was du brauchst.",
) {
    // Hiding the dialog removes it from composition and drops its remembered state, so reopening
    // it starts with an empty message.
    var showDialog by remember { mutableStateOf(false) }
    Card(modifier = Modifier.fillMaxWidth().clickable { showDialog = true }) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    if (showDialog) {
        ManaFeedbackDialog(client = client, onDismiss = { showDialog = false })
    }
}
