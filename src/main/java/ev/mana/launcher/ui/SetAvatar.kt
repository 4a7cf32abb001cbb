package ev.mana.launcher.ui

import androidx.compose.runtime.MutableState
import ev.mana.launcher.data.Photo3dStatus
import ev.mana.launcher.data.ProfileAvatar
import ev.mana.launcher.data.ProfileClient
import kotlinx.coroutines.CoroutineScope

/** setAvatar + resets the preview phase. */
suspend fun setAvatar(
    saving: MutableState<Boolean>,
    profile: ProfileClient,
    cid: String,
    status: Photo3dStatus,
    phase: MutableState<Phase>,
    result: MutableState<Photo3dStatus?>,
    scope: CoroutineScope,
    avatars: MutableState<List<ProfileAvatar>>,
) {
    setSaving(saving, true)
    // Failures are swallowed, so saving is always cleared and the preview reset even when the call
    // throws.
    runCatching { profile.setAvatar(cid, status.depthMediaId, status.sourceMediaId) }
    setSaving(saving, false)
    // Runs after success or failure; the result is discarded.
    setPhase(phase, Phase.Idle); setResult(result, null); reload(scope, profile, avatars)
}
