/*
 * Returns the offline-cached thread links for one conversation of the signed-in user, keyed by
 * user id and conversation id.
 */
package drabenor.windows.state

import drabenor.windows.model.PalSession
import drabenor.windows.model.PalThreadCacheLink

internal class StoredLinksTask(
    private val controller: DesktopController,
    private val signedIn: PalSession,
    private val conversationId: String,
) {
    fun load(): List<PalThreadCacheLink> =
        controller.offlineStore.cachedThreadLinks(signedIn.user.id, conversationId)
}
