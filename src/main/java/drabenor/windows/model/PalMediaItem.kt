/*
 * Describes one media item with its attachment and optional thumbnail, and only the first eight
 * values are required.
 */
package drabenor.windows.model

/**
 * Unless set, an item starts private, with no spoiler, rights confirmation, linked chat, comments
 * or text overlays.
 */
data class PalMediaItem(
    val id: String, val kind: String, val title: String, val artist: String, val durationSeconds: Int, val favorite: Boolean, val attachment: PalAttachment, val thumbnail: PalAttachment?,
    val ownerId: String = "",
    val visibility: String = "private",
    val spoiler: Boolean = false,
    val rightsConfirmed: Boolean = false,
    val linkedChatId: String? = null,
    val commentCount: Int = 0,
    val createdAt: String = "",
    val updatedAt: String = "",
    val discussionRootId: String? = null,
    val unreadCommentCount: Int = 0,
    val textOverlays: List<PalCardTextOverlay> = emptyList(),
)
