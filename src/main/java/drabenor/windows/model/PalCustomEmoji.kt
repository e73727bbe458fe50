/*
 * Holds one custom emoji's file metadata, plus an optional shortcode and pack membership.
 */
package drabenor.windows.model

data class PalCustomEmoji(
    val id: String,
    val name: String,
    val mimeType: String,
    val size: Long,
    val downloadUrl: String,
    val createdAt: String,
    val shortcode: String = "",
    val packId: String? = null,
    val packName: String = ""
)
