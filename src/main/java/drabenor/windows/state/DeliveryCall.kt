/*
 * Hands delivery of a queued message to the controller's deliverOutboxMessage, reordering the
 * arguments, and returns the sent message it yields.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopOutboxMessage
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

internal suspend fun deliveryCall(
    controller: DesktopController,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    sending: DesktopOutboxMessage
): PalMessage = controller.deliverOutboxMessage(signedIn, currentApi, sending)
