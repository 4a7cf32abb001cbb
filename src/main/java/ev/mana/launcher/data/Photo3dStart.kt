package ev.mana.launcher.data

import kotlinx.serialization.Serializable

/**
 * Response to starting a 3D photo job: the new job id and its status.
 */
@Serializable
data class Photo3dStart(val jobId: String, val status: String = "processing")
