/*
 * Captures the controller, session, API client and share session in a no-argument Boolean
 * function. Each call delegates to shareMessagesIsCurrent, so a sharing flow can re-check whether
 * it is still current.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal class ShareMessagesCurrentCheck2(
    private val controller: DesktopController,
    private val signedIn: PalSession,
    private val currentApi: DrabeNorApiClient,
    private val delivery: MessageShareSession
) : () -> Boolean {
    override fun invoke(): Boolean {
        return DesktopController.Companion.shareMessagesIsCurrent(controller, signedIn, currentApi, delivery)
    }
}
