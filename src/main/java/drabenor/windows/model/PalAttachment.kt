/*
 * Holds the metadata for one attachment: its identity, content type, size, hash, remote and local
 * locations, and display and moderation flags, with defaults for unset fields.
 */
package drabenor.windows.model

data class PalAttachment(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long = 0,
    val sha256: String = "",
    val downloadUrl: String = "",
    val previewUrl: String = "",
    val presentation: String = "standard",
    val spoiler: Boolean = false,
    val moderationStatus: String = "approved",
    val available: Boolean = true,
    val localPath: String = ""
)
