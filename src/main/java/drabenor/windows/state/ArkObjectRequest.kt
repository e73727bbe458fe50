/*
 * Holds a fixed path, HTTP method and JSON body, and on each call sends them with the session
 * token through arkObject, returning the JSONObject.
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal class ArkObjectRequest(
    private val path: String,
    private val method: String,
    private val body: JSONObject
) {
    suspend operator fun invoke(
        signedIn: PalSession,
        currentApi: DrabeNorApiClient,
        current: () -> Boolean
    ): JSONObject = currentApi.arkObject(signedIn.token, path, method, body)
}
