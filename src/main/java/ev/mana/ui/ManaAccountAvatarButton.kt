/*
 * Shows a round, clickable account button. It collects the auth status and, on each status change,
 * asks the avatar store for the current image. The image is cropped to fill the circle. While the
 * result is null, a Person icon tinted with the muted colour appears instead. The "Konto"
 * description on the box is the node the UI tests click.
 */
package ev.mana.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import ev.mana.core.auth.AuthClient
import ev.mana.tokens.Mana

/** A round account button with the signed-in user's avatar, or a plain person placeholder. */
@Composable
fun ManaAccountAvatarButton(auth: AuthClient, avatarStore: ManaAvatarImageStore, onClick: () -> Unit, size: Dp) {
    val status by auth.status.collectAsState()
    // Keyed on status, so every status change cancels the running load and starts another. The
    // state itself is not reset, so the previous image stays on screen until the new call returns
    // its result.
    val image by produceState<ImageBitmap?>(null, status) { value = avatarStore.avatar() }
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Mana.colors.surface)
            .clickable(onClick = onClick)
            .semantics { contentDescription = "Konto" },
        contentAlignment = Alignment.Center,
    ) {
        // Copied into a local val so the null check can smart-cast it; a delegated property cannot
        // be smart-cast.
        val bitmap = image
        if (bitmap != null) {
            // No description on the image because the box's semantics already label the button.
            Image(bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            Icon(Icons.Filled.Person, contentDescription = null, tint = Mana.colors.mutedForeground)
        }
    }
}
