/*
 * Represents an action taken on a flow screen and serializes it to JSON along with a generated
 * client id.
 */
package drabenor.windows.model

import java.util.UUID
import org.json.JSONObject

data class PalBotFlowAction(
    val screenId: String,
    val actionId: String,
    val values: Map<String, String>,
    val text: String,
    val clientId: String = UUID.randomUUID().toString()
) {
    /**
     * Each JSON key matches its property name, and every instance gets a new random clientId
     * unless a caller passes one.
     */
    fun json() = JSONObject()
        .put("screenId", screenId)
        .put("actionId", actionId)
        .put("values", JSONObject(values))
        .put("text", text)
        .put("clientId", clientId)
}
