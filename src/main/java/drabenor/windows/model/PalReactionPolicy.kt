/*
 * Decides which emoji reactions are allowed and serializes the policy to JSON.
 */
package drabenor.windows.model

import org.json.JSONArray
import org.json.JSONObject

data class PalReactionPolicy(
    val mode: String = "all",
    val allowed: Set<String> = emptySet(),
    val version: Long = 0L
) {
    /**
     * "all" allows every emoji, "some" checks the allowed set, and any other mode allows none.
     */
    fun permits(emoji: String): Boolean = mode == "all" || mode == "some" && allowed.contains(emoji)
    fun json(): JSONObject = JSONObject()
        .put("mode", mode)
        .put("allowed", JSONArray(allowed.toList()))
        .put("version", version)
}
