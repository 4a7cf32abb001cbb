/*
 * Shows a modal bottom sheet whose body follows the auth client's status flow, switching between
 * an account view, a sign-in form, a progress row and a two-factor notice. The sheet collects
 * `auth.status` as Compose state, and every emission recomposes it so the `when` picks a fresh
 * branch. Sign-in and sign-out run as coroutines in the sheet's scope, and their effect reaches
 * the UI only through the next status they cause, not through any return value. `SignedIn` fetches
 * the credit balance from `CreditsClient` on its own, and `SignInForm` holds its typed fields
 * locally until the button hands them upward.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ev.mana.core.auth.AuthClient
import ev.mana.core.auth.AuthStatus
import ev.mana.core.services.CreditsClient
import ev.mana.tokens.Mana
import ev.mana.tokens.Radius
import ev.mana.tokens.Spacing

import kotlinx.coroutines.launch

/**
 * Account sheet. Shows the signed-in email + credit balance, or a compact
 * sign-in form (email + password → `AuthClient.signIn`). Theme-bound throughout.
 */
@Composable
fun AccountSheet(
    auth: AuthClient,
    credits: CreditsClient,
    onDismiss: () -> Unit,
    onOpenProfile: () -> Unit = {},
) {
    val sheetState = rememberModalBottomSheetState()
    // Coroutines launched here are cancelled when the sheet leaves composition, so a sign-in still
    // pending at that moment is cancelled with it.
    val scope = rememberCoroutineScope()
    val status by auth.status.collectAsState()

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Mana.colors.surface) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Text("mana-Konto", color = Mana.colors.foreground, fontWeight = FontWeight.Bold, fontSize = 20.sp)

            // Binding `status` to a local lets the branches smart-cast `s`, which a delegated
            // property does not allow. A `Failed` status with a non-null error shows one fixed
            // message and hides the error's details, while a null error shows no message at all.
            when (val s = status) {
                is AuthStatus.SignedIn -> SignedIn(s.email, credits) {
                    // `onDismiss` runs only after `signOut` returns, so the sheet closes after
                    // sign-out completes, and if `signOut` throws, the dismiss is skipped.
                    scope.launch { auth.signOut(); onDismiss() }
                }
                is AuthStatus.Guest, AuthStatus.SignedOut, is AuthStatus.Failed -> SignInForm(
                    error = (s as? AuthStatus.Failed)?.error?.let { "Anmeldung fehlgeschlagen." },
                    onSignIn = { email, password -> scope.launch { auth.signIn(email, password) } },
                )
                // While signing in, `SignInForm` leaves composition and its remembered fields are
                // dropped, so after a failure the form comes back with empty email and password.
                AuthStatus.SigningIn -> Row(
                    modifier = Modifier.padding(vertical = Spacing.md),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    CircularProgressIndicator(strokeWidth = 2.dp, color = Mana.colors.primary)
                    Text("Anmelden…", color = Mana.colors.mutedForeground)
                }
                is AuthStatus.TwoFactorRequired -> Text(
                    "Dein Konto nutzt Zwei-Faktor-Schutz. Bitte in der mana-App oder im Browser anmelden.",
                    color = Mana.colors.mutedForeground,
                )
            }

            // Open the profile screen.
            if (status is AuthStatus.SignedIn) {
                // The sheet does not close itself here, so hiding it when the profile opens is up
                // to the `onOpenProfile` caller.
                OutlinedButton(onClick = onOpenProfile, modifier = Modifier.fillMaxWidth()) {
                    Text("Profil & Fortschritt")
                }
            }

            Text(
                "Noch kein Konto? Auf mana.how registrieren.",
                color = Mana.colors.mutedForeground,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = Spacing.xs, bottom = Spacing.md),
            )
        }
    }
}

/**
 * Receives the email from the current `SignedIn` status and leaves sign-out to the caller's
 * callback.
 */
@Composable
private fun SignedIn(email: String, credits: CreditsClient, onSignOut: () -> Unit) {
    // Null while not loaded yet; a failed request holds its failure.
    val balance = remember { mutableStateOf<Result<Int>?>(null) }
    // Runs again whenever the email changes, but the remembered state is not keyed, so the
    // previous balance stays visible until the new request returns. A failed request shows that
    // the balance is unavailable.
    LaunchedEffect(email) { balance.value = runCatching { credits.balance().balance } }

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        Text(email, color = Mana.colors.foreground, fontWeight = FontWeight.Medium)
        // A success of 250 renders as "250 Mana", any failure renders the unavailable text, and
        // null, before the first result, shows the loading text.
        Text(
            balance.value?.fold({ "$it Mana" }, { "Guthaben nicht verfügbar" }) ?: "Guthaben lädt…",
            color = Mana.colors.primary,
            fontWeight = FontWeight.SemiBold,
            fontSize = 18.sp,
        )
        // `onSignOut` is the sheet's lambda, which launches sign-out and then dismisses the sheet.
        OutlinedButton(onClick = onSignOut, modifier = Modifier.padding(top = Spacing.xs)) { Text("Abmelden") }
    }
}

@Composable
private fun SignInForm(error: String?, onSignIn: (String, String) -> Unit) {
    // Both fields live only as long as this form stays in composition, so any status change that
    // swaps the branch discards them.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // The message sits above the fields and clears only when the status leaves `Failed`, not
        // while the user types.
        if (error != null) Text(error, color = Mana.colors.error, fontSize = 13.sp)
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("E-Mail") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            modifier = Modifier.fillMaxWidth(),
        )
        // The transformation masks the text only on screen, and `password.value` still holds it in
        // plain text.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Passwort") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            modifier = Modifier.fillMaxWidth(),
        )
        // The button stays disabled until both fields hold a non-blank character, so "  " keeps it
        // off, yet the values are passed on exactly as typed, without trimming.
        Button(
            onClick = { onSignIn(email.value, password.value) },
            enabled = email.value.isNotBlank() && password.value.isNotBlank(),
            shape = RoundedCornerShape(Radius.md),
            colors = ButtonDefaults.buttonColors(containerColor = Mana.colors.primary, contentColor = Mana.colors.primaryForeground),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Anmelden") }
    }
}
