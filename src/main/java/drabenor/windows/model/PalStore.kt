/*
 * Holds one store's display details, categories and products, optional linked chat, channel and
 * contact fields, and ownership and permission flags as an immutable value.
 */
package drabenor.windows.model

/**
 * Only the first eleven parameters lack defaults; content copying defaults to allowed, admin and
 * card editing to off, and seller to null.
 */
data class PalStore(
    val id: Int,
    val name: String,
    val description: String,
    val logoUrl: String,
    val coverImageUrl: String,
    val brandColor: String,
    val backgroundColor: String,
    val productCount: Int,
    val isOwner: Boolean,
    val categories: List<String>,
    val products: List<PalStoreProduct>,
    val linkedChatId: String = "",
    val linkedChatTitle: String = "",
    val linkedChatHandle: String = "",
    val linkedChannelId: String = "",
    val linkedChannelTitle: String = "",
    val linkedChannelHandle: String = "",
    val phone: String = "",
    val websiteUrl: String = "",
    val allowContentCopy: Boolean = true,
    val slug: String = "",
    val isAdmin: Boolean = false,
    val canEditProductCards: Boolean = false,
    val seller: PalSellerProfile? = null
)
