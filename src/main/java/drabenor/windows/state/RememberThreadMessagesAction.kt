/*
 * Stores the changed thread cache links for one account's conversation in the offline store. Any
 * failure is caught and dropped, so callers never see it.
 */
package drabenor.windows.state

import drabenor.windows.model.PalThreadCacheLink

internal class RememberThreadMessagesAction(
    private val controller: DesktopController,
    private val account: String,
    private val conversationId: String,
    private val changed: List<PalThreadCacheLink>,
) {

    suspend fun run() {
        runCatching { controller.offlineStore.rememberThreadLinks(account, conversationId, changed) }
    }
}
