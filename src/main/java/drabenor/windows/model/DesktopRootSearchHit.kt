/*
 * A root search result row holding display text, ordering numbers and an optional conversation,
 * user or history payload.
 */
package drabenor.windows.model

data class DesktopRootSearchHit(
    val key: String,
    val title: String,
    val subtitle: String,
    val section: Int,
    val rank: Int,
    val order: Int,
    val conversation: PalConversation? = null,
    val user: PalUser? = null,
    val history: PalHistorySearchHit? = null,
    val profileOnly: Boolean = false,
)
