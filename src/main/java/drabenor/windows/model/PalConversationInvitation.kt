/*
 * Pairs a conversation id with an invitation token and builds a join link that carries the token
 * in the fragment.
 */
package drabenor.windows.model

data class PalConversationInvitation(
    val conversationId: String,
    val token: String,
) {
    val url: String
        get() = "https://messenger.example/join/$conversationId#$token"

    // Hides the token from logs.
    override fun toString(): String = "PalConversationInvitation([private])"
}
