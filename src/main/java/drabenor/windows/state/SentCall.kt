/*
 * Runs one outbox delivery as a job recorded on the controller, together with its message's client
 * id. It clears that record when the delivery ends.
 */
package drabenor.windows.state

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

import drabenor.windows.data.DesktopOutboxMessage
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

internal suspend fun sentCall(
    controller: DesktopController,
    sending: DesktopOutboxMessage,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient
): PalMessage = supervisorScope {
    // Started lazily so the job is registered on the controller before delivery begins.
    val delivery = async(start = CoroutineStart.LAZY) {
        deliveryCall(controller, signedIn, currentApi, sending)
    }
    // The client id is stored next to the job, so the pair names the message in flight.
    controller.outboxDeliveryClientId = sending.clientId
    controller.outboxDeliveryJob = delivery
    try {
        delivery.start()
        delivery.await()
    } finally {
        // Cleanup happens only if this job is still the recorded one, so a newer delivery's record
        // is never wiped.
        if (controller.outboxDeliveryJob === delivery) {
            controller.outboxDeliveryJob = null
            controller.outboxDeliveryClientId = null
        }
    }
}
