/*
 * Holds the avatars in a gallery: the default avatar, the active avatar's id when one is set, the
 * items, and their count against a limit.
 */
package drabenor.windows.model

data class PalAvatarGallery(
    val defaultAvatar: PalProfileAvatar,
    val activeAvatarId: String?,
    val items: List<PalProfileAvatar>,
    val count: Int,
    val limit: Int
)
