/*
 * Shows a bottom sheet in which the user consents, picks a photo, crops it to a circle, uploads it
 * through ProfileClient for 3D processing, previews the result and saves it as a profile picture.
 * The sheet also shows a grid of existing pictures that can be deleted, and a button that opens a
 * web page. ProfileSheet keeps all state in remembered Compose state, and the Phase value picks
 * which block of the photo section is drawn. Control runs from the consent button to the media
 * picker, then to the crop activity, whose result starts an upload and a polling loop that ends in
 * Preview or Error. saveAvatar and AvatarGrid hold no state of their own and change the sheet only
 * through the callbacks and coroutine scope passed to them.
 */
package ev.mana.launcher.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import ev.mana.launcher.data.Photo3dStatus
import ev.mana.launcher.data.ProfileAvatar
import ev.mana.launcher.data.ProfileClient
import ev.mana.launcher.ui.components.ParallaxAvatar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Profilbild-Sheet: eigenes Foto (3D) mit Einwilligung, Liste der Profilbilder
 * und Link zum Pixel-Baukasten.
 */

private fun isoNow(): String {
    // A new SimpleDateFormat is built on each call, and the pattern prints a literal Z after
    // seconds, so the zone must be forced to UTC on the next line for that suffix to be true.
    val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
    f.timeZone = java.util.TimeZone.getTimeZone("UTC")
    return f.format(java.util.Date())
}

/**
 * Idle shows consent or the picker button, Processing covers upload and polling, Preview holds a
 * finished status, and Error shows the message with a retry button that goes back to Preview or
 * Idle.
 */
private enum class Phase { Idle, Processing, Preview, Error }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSheet(
    profile: ProfileClient,
    onDismiss: () -> Unit,
) {
    // The scope from rememberCoroutineScope is cancelled when the sheet leaves composition, which
    // stops any running poll, save, reload or delete started from it.
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var phase by remember { mutableStateOf(Phase.Idle) }
    var result by remember { mutableStateOf<Photo3dStatus?>(null) }
    var error by remember { mutableStateOf("") }
    var avatars by remember { mutableStateOf<List<ProfileAvatar>>(emptyList()) }
    var saving by remember { mutableStateOf(false) }
    // Holds the moment consent was given, in UTC. It is plain remembered state, so it is lost when
    // the sheet leaves composition and consent is asked again the next time the sheet opens.
    var consentAt by remember { mutableStateOf<String?>(null) }

    // Each call starts its own coroutine, so overlapping reloads can finish in any order and the
    // last one to finish sets the list. A failed fetch yields an empty list, which the sheet shows
    // as having no pictures.
    fun reloadAvatars() {
        scope.launch {
            avatars = runCatching { profile.avatars() }.getOrElse { emptyList() }
        }
    }
    // The Unit key makes this run once each time the sheet enters composition.
    LaunchedEffect(Unit) { reloadAvatars() }

    // Zuschnitt-Launcher (Crop als verpflichtender Schritt).
    val cropLauncher = rememberLauncherForActivityResult(CropImageContract()) { res ->
        val uri = res.uriContent
        // A cancelled or failed crop, or one without a content URI, does nothing, so the phase
        // stays as it was.
        if (res.isSuccessful && uri != null) {
            scope.launch {
                // The old result is cleared before the upload, so an earlier preview cannot
                // reappear through the retry button while the new job runs.
                phase = Phase.Processing; result = null
                try {
                    val privacy = consentAt ?: return@launch
                    // The cropped JPEG is read whole into memory. If the stream cannot be opened,
                    // error() throws IllegalStateException, and the catch below turns its message
                    // into the Error phase.
                    val bytes = context.contentResolver.openInputStream(uri)
                        ?.use { it.readBytes() } ?: error("Foto nicht lesbar")
                    // The consent time is sent along with the photo bytes, and the returned jobId
                    // is the only thing the polling loop needs.
                    val start = profile.startPhoto3d(bytes, privacy)
                    var done = false
                    // Bis zu 90 Abfragen im Abstand von 2 s.
                    repeat(90) {
                        // repeat cannot be stopped early, so once done is set, each remaining
                        // iteration returns at once without waiting.
                        if (done) return@repeat
                        // The wait comes before the first query, so the earliest status check is 2
                        // s after the upload. The longest wait is 90 × 2 s = 180 s before the
                        // timeout branch.
                        delay(2_000)
                        val status = profile.photo3dStatus(start.jobId)
                        // A status that is neither done nor failed matches no branch, and the loop
                        // simply waits and queries again.
                        when {
                            status.isDone -> {
                                result = status; phase = Phase.Preview; done = true
                            }
                            status.isError -> {
                                error = status.error ?: "Verarbeitung fehlgeschlagen"
                                phase = Phase.Error; done = true
                            }
                        }
                    }
                    // Reached only after all 90 queries came back still pending.
                    if (!done) { error = "Zeitüberschreitung"; phase = Phase.Error }
                } catch (e: Exception) {
                    error = e.message ?: "Upload fehlgeschlagen"; phase = Phase.Error
                }
            }
        }
    }

    // A null URI means the user closed the picker without choosing an image.
    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Cropping always runs between picking and uploading. The options fix a 1:1 oval crop and
        // JPEG output at quality 92, which is the file that is then uploaded.
        cropLauncher.launch(
            CropImageContractOptions(
                uri = uri,
                cropImageOptions = CropImageOptions(
                    cropShape = CropImageView.CropShape.OVAL,
                    fixAspectRatio = true,
                    aspectRatioX = 1,
                    aspectRatioY = 1,
                    outputCompressFormat = Bitmap.CompressFormat.JPEG,
                    outputCompressQuality = 92,
                ),
            ),
        )
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        val scroll = rememberScrollState()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
                .verticalScroll(scroll),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text("Profilbild", style = MaterialTheme.typography.titleLarge)

            Text("Eigenes Foto (3D)", style = MaterialTheme.typography.titleSmall)
            when (phase) {
                Phase.Idle -> {
                    // DSGVO Art. 9: Foto + Tiefenkarte sind biometrie-nahe Daten
                    // → ausdrückliche Einwilligung vor dem ersten Upload.
                    if (consentAt == null) {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "Einwilligung erforderlich",
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "Dein Gesichtsfoto und die daraus berechnete Tiefenkarte sind " +
                                    "sensible (biometrie-nahe) Daten. Mit „Ich stimme zu\" willigst " +
                                    "du ausdrücklich ein (Art. 9 DSGVO), dass dein Foto auf der " +
                                    "Vereins-GPU freigestellt und in eine Tiefenkarte umgewandelt " +
                                    "wird. Es wird nicht generiert, nicht zum Training genutzt, " +
                                    "nicht zur Gesichtserkennung verarbeitet und nicht an Dritte gegeben.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Consent only records the time. The upload itself starts later, from
                            // the crop result.
                            Button(onClick = { consentAt = isoNow() }) {
                                Text("Ich stimme zu")
                            }
                        }
                    } else {
                        Button(
                            onClick = {
                                photoPicker.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Foto wählen und freistellen") }
                    }
                }
                Phase.Processing -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                        Text(
                            "Foto wird freigestellt und in 3D umgewandelt…",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Only a finished status with a cutoutUrl draws the preview.
                Phase.Preview -> result?.let { r ->
                    if (r.cutoutUrl != null) {
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Live-Vorschau kommt vom SERVER-Render (r.cutoutUrl/depthUrl).
                            Text(
                                "Wische über das Bild.",
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // The parallax preview is drawn from the two URLs the server returned,
                            // not from the local photo.
                            ParallaxAvatar(
                                cutoutUrl = r.cutoutUrl,
                                depthUrl = r.depthUrl,
                                size = 200.dp,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // At click time the handler reads the current result rather than
                                // the captured r. It does nothing if the status has no
                                // cutoutMediaId, which the enabled flag also checks.
                                Button(
                                    onClick = {
                                        val status = result ?: return@Button
                                        val id = status.cutoutMediaId ?: return@Button
                                        scope.launch {
                                            saveAvatar(
                                                saving = { saving = it },
                                                profile = profile,
                                                mediaId = id,
                                                status = status,
                                                phase = { phase = it },
                                                onResult = { result = it },
                                                reloadAvatars = { reloadAvatars() },
                                                onError = { error = it; phase = Phase.Error },
                                            )
                                        }
                                    },
                                    enabled = !saving && r.cutoutMediaId != null,
                                ) { Text(if (saving) "Wird gespeichert…" else "Als Profilbild speichern") }
                                // Discarding drops the result but keeps the consent, so the next
                                // picture goes straight to the picker.
                                OutlinedButton(
                                    onClick = { phase = Phase.Idle; result = null },
                                ) { Text("Verwerfen") }
                            }
                        }
                    }
                }
                Phase.Error -> {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // consentAt survives the error, so retrying goes straight to the photo
                        // picker. Only a failed save keeps its result, and retrying returns to it.
                        OutlinedButton(onClick = { phase = if (result != null) Phase.Preview else Phase.Idle }) { Text("Erneut versuchen") }
                    }
                }
            }

            Text(
                "Dein Foto wird auf der Vereins-GPU freigestellt und in eine Tiefenkarte " +
                    "umgewandelt — es wird nicht generiert, nicht zum Training genutzt und " +
                    "nicht zur Gesichtserkennung verarbeitet. Kein externer Dienst.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Text("Deine Profilbilder", style = MaterialTheme.typography.titleSmall)
            // An empty list also appears when the last fetch failed, because reloadAvatars turns
            // errors into an empty list.
            if (avatars.isEmpty()) {
                Text(
                    "Noch keine Profilbilder gesetzt.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Passing the local function as a reference lets a delete in the grid refresh the
                // same avatars state.
                AvatarGrid(avatars, scope, profile, ::reloadAvatars)
            }

            Text("Pixel-Baukasten", style = MaterialTheme.typography.titleSmall)
            // Opens the address with ACTION_VIEW, so whichever app handles that link, usually a
            // browser, shows the page outside this sheet.
            OutlinedButton(
                onClick = {
                    // Der Pixel-Baukasten öffnet im Browser.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://verein.example/profil")),
                    )
                },
            ) { Text("Mein Pixel-Gesicht bauen") }
            Text(
                "Den Pixel-Avatar stellst du im Baukasten zusammen.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Start,
            )
        }
    }
}

/**
 * "Als Profilbild speichern": speichert das freigestellte Foto als Profilbild
 * und lädt danach die Liste neu.
 */
private suspend fun saveAvatar(
    saving: (Boolean) -> Unit,
    profile: ProfileClient,
    mediaId: String,
    status: Photo3dStatus,
    phase: (Phase) -> Unit,
    onResult: (Photo3dStatus?) -> Unit,
    reloadAvatars: () -> Unit,
    onError: (String) -> Unit,
) {
    // saving disables the save button while the request runs, so a second tap cannot send a second
    // request for the same image.
    saving(true)
    try {
        // The depth and source ids come from the same finished job as mediaId, so all three belong
        // to one upload.
        profile.setAvatar(mediaId, status.depthMediaId, status.sourceMediaId)
        // reloadAvatars only launches the fetch and does not wait for it, so the phase switch
        // below happens before the list updates.
        reloadAvatars()
        onResult(null)
        // On failure none of these run: the error phase shows the message and keeps the same
        // result, so the save can be tried again.
        phase(Phase.Idle)
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, so a sheet that leaves
        // composition mid-save does not try to set its error state.
        throw e
    } catch (e: Exception) {
        onError(e.message ?: "Speichern fehlgeschlagen")
    } finally {
        // Runs on success, on error and on cancellation, so the button is never left in its saving
        // state.
        saving(false)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AvatarGrid(
    avatars: List<ProfileAvatar>,
    scope: CoroutineScope,
    profile: ProfileClient,
    reloadAvatars: () -> Unit,
) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each avatar gets a 96 dp column, and FlowRow wraps the columns onto new rows when the
        // width runs out.
        avatars.forEach { a ->
            Column(
                modifier = Modifier.width(96.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                ParallaxAvatar(
                    cutoutUrl = a.cutoutUrl,
                    depthUrl = a.depthUrl,
                    size = 96.dp,
                )
                // The kind string becomes a label by turning underscores into spaces and
                // capitalising only the first character; for example a_b becomes A b.
                Text(
                    a.kind.replace('_', ' ').replaceFirstChar { it.uppercase() },
                    style = MaterialTheme.typography.labelSmall,
                )
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // The list is reloaded only after a delete succeeds.
                            runCatching { profile.delete(a.id) }
                                .onSuccess { reloadAvatars() }
                        }
                    },
                    modifier = Modifier.width(80.dp),
                ) { Text("Löschen") }
            }
        }
    }
}
