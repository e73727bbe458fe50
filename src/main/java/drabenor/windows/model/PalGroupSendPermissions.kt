/*
 * Holds a group's send permissions and turns them into a JSON string: the allowed set becomes an
 * array, next to the version and exception count.
 */
package drabenor.windows.model

import org.json.JSONArray
import org.json.JSONObject

data class PalGroupSendPermissions(
    val allowed: Set<String>,
    val version: Long,
    val exceptionCount: Int,
    val actions: PalMemberActions = PalMemberActions(),
    val actionsSupported: Boolean = false,
    val slowModeSeconds: Int? = null,
) {
    fun json(): String = JSONObject()
        .put("allowed", JSONArray(allowed.toList()))
        .put("version", version)
        .put("exceptionCount", exceptionCount)
        .apply {
            // Actions are only sent when the server supports them; slow mode only when set.
            if (actionsSupported) put("actions", actions.json())
            // A zero value is still written; only null leaves the key out.
            slowModeSeconds?.let { put("slowModeSeconds", it) }
        }
        .toString()
}
