/*
 * Describes a profile avatar; the defaults describe a default-kind avatar with no id, link or
 * size.
 */
package drabenor.windows.model

data class PalProfileAvatar(
    val kind: String = "default",
    val id: String? = null,
    val downloadUrl: String = "",
    val key: String? = "neutral",
    val name: String = "",
    val mimeType: String = "image/*",
    val size: Long = 0,
    val createdAt: String = ""
)
