/*
 * Deletes an avatar by id, then reloads the avatars state.
 */
package ev.mana.launcher.ui

import androidx.compose.runtime.MutableState
import ev.mana.launcher.data.ProfileAvatar
import ev.mana.launcher.data.ProfileClient
import kotlinx.coroutines.CoroutineScope

/** Delete + reloads the avatars. */
suspend fun deleteAvatar(
    profile: ProfileClient,
    avatar: ProfileAvatar,
    scope: CoroutineScope,
    avatars: MutableState<List<ProfileAvatar>>,
) {
    // A failed delete is swallowed by runCatching, so reload still runs.
    runCatching { profile.delete(avatar.id) }
    reload(scope, profile, avatars)
}
