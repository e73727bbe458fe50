package drabenor.windows.state

import java.util.concurrent.CancellationException

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun arkExchange(
    path: String,
    body: JSONObject,
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    current: () -> Boolean
): JSONObject {
    // The exchange is dropped if the transport is no longer current, both
    // before sending and once the response has arrived.
    if (!current()) throw CancellationException()
    val data = currentApi.arkObject(signedIn.token, path, "POST", body)
    // The response is discarded if the transport changed meanwhile, even though the POST was
    // already sent.
    if (!current()) throw CancellationException()
    return data
}
