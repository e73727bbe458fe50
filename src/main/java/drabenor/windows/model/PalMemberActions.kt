/*
 * Holds three member action permissions and turns them into a JSON object for the wire format.
 */
package drabenor.windows.model

import org.json.JSONObject

data class PalMemberActions(
    val invite: Boolean = true,
    val edit: Boolean = false,
    val pin: String = "own",
) {
    /**
     * Builds a new JSONObject on each call, writing pin as its raw string.
     */
    fun json(): JSONObject =
        JSONObject()
            .put("invite_members", invite)
            .put("edit_profile", edit)
            .put("pin_messages", pin)
}
