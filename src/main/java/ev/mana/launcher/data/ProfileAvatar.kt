package ev.mana.launcher.data

import kotlinx.serialization.Serializable

/**
 * An avatar of a profile, with its image URLs. `depthUrl` and `createdAt`
 * are optional and default to null.
 */
@Serializable
data class ProfileAvatar(
    val id: String,
    val isPrimary: Boolean,
    val kind: String,
    val thumbUrl: String,
    val cutoutUrl: String,
    val depthUrl: String? = null,
    val createdAt: String? = null,
)
