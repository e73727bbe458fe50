/*
 * Posts a call-protection finding with the session token, checking before and after the request
 * that the client and fence still pass callFindingDeliveryCurrent, and throwing
 * CancellationException when either check fails.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.callFindingDeliveryBody(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    fence: DesktopSessionFence,
    body: JSONObject,
) {
    if (!callFindingDeliveryCurrent(currentApi, fence)) throw CancellationException()
    currentApi.arkObject(signedIn.token, "/api/v1/calls/protection/findings", "POST", body)
    // The second check turns a POST that completed after the session changed into a cancellation.
    if (!callFindingDeliveryCurrent(currentApi, fence)) throw CancellationException()
}
