/*
 * Holds a fixed path, HTTP method and JSON body, and on each call sends them with the session
 * token through arkArray, returning the JSONArray.
 */
package drabenor.windows.state

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal class ArkArrayRequest(
    private val path: String,
    private val method: String,
    private val body: JSONObject
) {
    suspend operator fun invoke(
        signedIn: PalSession,
        currentApi: DrabeNorApiClient,
        current: () -> Boolean
    ): JSONArray = currentApi.arkArray(signedIn.token, path, method, body)
}
