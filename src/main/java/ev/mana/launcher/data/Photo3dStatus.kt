package ev.mana.launcher.data

import kotlinx.serialization.Serializable

/** State of a photo-3d job: "processing", "done" (with the cut-out and depth media) or "error". */
@Serializable
data class Photo3dStatus(
    val jobId: String? = null,
    val status: String = "processing",
    val cutoutUrl: String? = null,
    val depthUrl: String? = null,
    val cutoutMediaId: String? = null,
    val depthMediaId: String? = null,
    val sourceMediaId: String? = null,
    val error: String? = null,
) {
    val isDone: Boolean get() = status == "done"
    val isError: Boolean get() = status == "error"
}

/** The hub's avatar list: {"items":[…]}. */
@Serializable
data class AvatarsResponse(val items: List<ProfileAvatar>)
