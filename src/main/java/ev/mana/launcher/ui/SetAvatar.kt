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
    // saving is always cleared. A failure keeps the preview's result and shows the error phase;
    // only a success resets the preview.
    val saved = runCatching { profile.setAvatar(cid, status.depthMediaId, status.sourceMediaId) }
    setSaving(saving, false)
    if (saved.isFailure) { setPhase(phase, Phase.Error); return }
    setPhase(phase, Phase.Idle); setResult(result, null); reload(scope, profile, avatars)
}
