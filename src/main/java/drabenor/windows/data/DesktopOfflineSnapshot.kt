/*
 * Groups one user's desktop data into one immutable value: chats, stories, stores with cart,
 * delivery details and orders, blogs, a media page and histories keyed by string. Only the user is
 * required; every other field defaults to empty.
 */
package drabenor.windows.data

import java.time.Instant
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaPage
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreCartLine
import drabenor.windows.model.PalStoreOrder
import drabenor.windows.model.PalStory
import drabenor.windows.model.PalUser

/**
 * The updatedAt default is an ISO-8601 instant taken when each instance is built, while copy()
 * keeps the old stamp unless a new one is passed.
 */
data class DesktopOfflineSnapshot(
    val user: PalUser,
    val conversations: List<PalConversation> = emptyList(),
    val stories: List<PalStory> = emptyList(),
    val stores: List<PalStore> = emptyList(),
    val storeCart: List<PalStoreCartLine> = emptyList(),
    val storeOrders: List<PalStoreOrder> = emptyList(),
    val storeCartDeliveryDate: String = "",
    val storeCartDeliveryTime: String = "",
    val storeCartDeliveryAddress: String = "",
    val storeCartComment: String = "",
    val blogs: List<PalBlog> = emptyList(),
    val media: PalMediaPage = PalMediaPage(emptyList(), false, 0),
    val histories: Map<String, DesktopCachedHistory> = emptyMap(),
    val updatedAt: String = Instant.now().toString(),
)
