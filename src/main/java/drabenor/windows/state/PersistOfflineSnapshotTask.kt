/*
 * Waits briefly, then copies the controller's conversations, stories, stores, cart, orders, blogs,
 * media and histories into a snapshot and saves it under the signed-in user's id.
 */
package drabenor.windows.state

import kotlinx.coroutines.delay

import drabenor.windows.data.DesktopOfflineSnapshot
import drabenor.windows.model.PalSession

internal class PersistOfflineSnapshotTask(
    private val signedIn: PalSession,
    private val controller: DesktopController,
) {
    suspend operator fun invoke() {
        // Controller state is read only after this 120 ms pause.
        delay(120)
        val snapshot = DesktopOfflineSnapshot(
            user = signedIn.user,
            conversations = controller.conversations,
            stories = controller.stories,
            stores = controller.stores,
            storeCart = controller.storeCart,
            storeOrders = controller.storeOrders,
            storeCartDeliveryDate = controller.storeCartDeliveryDate,
            storeCartDeliveryTime = controller.storeCartDeliveryTime,
            storeCartDeliveryAddress = controller.storeCartDeliveryAddress,
            storeCartComment = controller.storeCartComment,
            blogs = controller.blogs,
            media = controller.media,
            histories = controller.cachedHistories.toMap(),
        )
        // A save failure is swallowed and never reported.
        runCatching { controller.offlineStore.saveSnapshot(signedIn.user.id, snapshot) }
    }
}
