/*
 * Posts a call-protection warning and returns the server's JSON decision, bracketing the request
 * with callWarningDeliveryCurrent checks that throw CancellationException when they fail.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.callWarningDeliveryBody(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    fence: DesktopSessionFence,
    body: JSONObject,
): JSONObject {
    if (!callWarningDeliveryCurrent(currentApi, fence)) throw CancellationException()
    val decision = currentApi.arkObject(signedIn.token, "/api/v1/calls/protection/warnings", "POST", body)
    // A decision that arrives after the check stops passing is discarded rather than returned.
    if (!callWarningDeliveryCurrent(currentApi, fence)) throw CancellationException()
    return decision
}
