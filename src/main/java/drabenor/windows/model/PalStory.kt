/*
 * Holds one story with its owner, caption, attachment and status flags.
 */
package drabenor.windows.model

data class PalStory(
    val id: String,
    val owner: PalUser,
    val caption: String,
    val attachment: PalAttachment,
    val viewed: Boolean,
    val mine: Boolean,
    val vip: Boolean,
    val createdAt: String = "",
    val expiresAt: String = "",
    val viewCount: Int = 0,
    val textOverlays: List<PalCardTextOverlay> = emptyList()
)
