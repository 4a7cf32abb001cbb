/*
 * Marks an avatar as primary by id, then reloads the avatars state.
 */
package ev.mana.launcher.ui

import androidx.compose.runtime.MutableState
import ev.mana.launcher.data.ProfileAvatar
import ev.mana.launcher.data.ProfileClient
import kotlinx.coroutines.CoroutineScope

/** setPrimary + reload. */
suspend fun setPrimary(
    profile: ProfileClient,
    avatar: ProfileAvatar,
    scope: CoroutineScope,
    avatars: MutableState<List<ProfileAvatar>>,
) {
    // Failures are caught and ignored, so the list reloads either way.
    runCatching { profile.setPrimary(avatar.id) }
    reload(scope, profile, avatars)
}
