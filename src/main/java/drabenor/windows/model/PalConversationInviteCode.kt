/*
 * Holds an invite URL and version; toString hides both values.
 */
package drabenor.windows.model

data class PalConversationInviteCode(
    val url: String,
    val version: String,
) {
    override fun toString(): String = "PalConversationInviteCode([private])"
}
