/*
 * Parses reaction policies, chooses between the message and conversation policies by version, and
 * labels the result. An unknown mode becomes none.
 */
package drabenor.windows.model

import org.json.JSONObject

fun parseReactionPolicy(json: JSONObject?): PalReactionPolicy? = json?.let {
    PalReactionPolicy(
        mode = it.optString("mode").takeIf { mode -> mode in setOf("all", "some", "none") } ?: "none",
        allowed = permissionKeys(it, "allowed"),
        version = it.optLong("version")
    )
}

fun currentReactionPolicy(message: PalReactionPolicy?, conversation: PalReactionPolicy?) =
    if (conversation != null && conversation.version >= (message?.version ?: 0L)) conversation
    else message ?: PalReactionPolicy()

fun reactionPolicyLabel(policy: PalReactionPolicy?) = when (policy?.mode) {
    "none" -> "Отключены"
    "some" -> policy.allowed.size.toString()
    else -> "Все"
}
