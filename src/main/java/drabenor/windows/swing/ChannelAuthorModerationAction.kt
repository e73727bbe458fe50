/*
 * Lists the author-moderation choices, each shown by its title in Swing lists and building its
 * JSON request flags.
 */
package drabenor.windows.swing

import org.json.JSONObject

internal enum class ChannelAuthorModerationAction(
    val title: String,
    val blockUser: Boolean,
    val reportSpam: Boolean,
) {
    DELETE_MESSAGES("Удалить сообщения", blockUser = false, reportSpam = false),
    DELETE_AND_BLOCK("Удалить и заблокировать", blockUser = true, reportSpam = false),
    DELETE_BLOCK_REPORT("Удалить, заблокировать и отметить спам", blockUser = true, reportSpam = true),
    ;

    override fun toString(): String = title

    /**
     * deleteMessages is true for every action.
     */
    fun requestBody(): JSONObject = JSONObject()
        .put("deleteMessages", true)
        .put("blockUser", blockUser)
        .put("reportSpam", reportSpam)
}
