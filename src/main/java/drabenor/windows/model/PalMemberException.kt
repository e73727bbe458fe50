/*
 * Describes a member's permission exception, pairing default allowances and versions with denied
 * entries and an optional end time, and serializes it to a JSON string. The action fields are
 * written only when actionsSupported is true; otherwise the output has just the five base keys.
 */
package drabenor.windows.model

import org.json.JSONArray
import org.json.JSONObject

data class PalMemberException(
    val defaultAllowed: Set<String>,
    val defaultVersion: Long,
    val denied: Set<String>,
    val until: String?,
    val version: Long,
    val defaultActions: PalMemberActions = PalMemberActions(),
    val deniedActions: Set<String> = emptySet(),
    val actionsSupported: Boolean = false,
) {
    /**
     * Sets become JSONArrays in their iteration order, and a null until is written as an explicit
     * JSON null rather than left out.
     */
    fun json(): String = JSONObject()
        .put("defaultAllowed", JSONArray(defaultAllowed.toList()))
        .put("defaultVersion", defaultVersion)
        .put("denied", JSONArray(denied.toList()))
        .put("until", until ?: JSONObject.NULL)
        .put("version", version)
        .also {
            // When this is false, defaultActions and deniedActions are ignored even if they hold
            // non-default values.
            if (actionsSupported) {
                it.put("defaultActions", defaultActions.json())
                    .put("deniedActions", JSONArray(deniedActions.toList()))
            }
        }
        .toString()
}
