/*
 * Describes a stored background file by its name, type, size, SHA-256 digest, download URL and
 * creation time.
 */
package drabenor.windows.model

data class PalMessageBackground(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val sha256: String,
    val downloadUrl: String,
    val createdAt: String,
)
