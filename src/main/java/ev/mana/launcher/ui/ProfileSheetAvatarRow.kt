/*
 * Lays out one column per avatar in the shared list: an 80dp circular, crop-scaled thumbnail with
 * a small label underneath. Both tap handlers start a coroutine on the caller's scope and hand the
 * same profile client, avatar and list state to setAvatarPrimary or removeAvatar.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ev.mana.launcher.data.ProfileAvatar
import ev.mana.launcher.data.ProfileClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Avatar thumbnails of the profile sheet. Tapping a thumbnail makes it the
 * primary avatar (drawn with a primary-coloured ring); the "Entfernen" label
 * below each thumbnail removes it.
 */
@Composable
internal fun FlowRowScope.ProfileSheetAvatarRow(
    avatars: MutableState<List<ProfileAvatar>>,
    scope: CoroutineScope,
    profile: ProfileClient,
) {
    // The list is read through avatars.value during composition, so assigning a new list to that
    // state recomposes the row; an empty list emits nothing into the flow row.
    avatars.value.forEach { avatar ->
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // The ring is 3dp in the primary colour when isPrimary is true; otherwise its width is
            // 0dp in the surface colour, so no ring shows.
            AsyncImage(
                model = avatar.thumbUrl,
                contentDescription = "Profilbild",
                modifier = Modifier
                    .size(80.dp)
                    .clip(CircleShape)
                    .border(if (avatar.isPrimary) 3.dp else 0.dp, if (avatar.isPrimary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface, CircleShape)
                    .clickable { scope.launch { setAvatarPrimary(profile, avatar, avatars) } },
                contentScale = ContentScale.Crop,
            )
            // The handler captures this iteration's avatar and runs asynchronously, so the row
            // stays as it is until the list state changes.
            Text(
                text = "Entfernen",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { scope.launch { removeAvatar(profile, avatar, avatars) } },
            )
        }
    }
}
