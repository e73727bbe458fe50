/*
 * Outcome of resolving a public handle: either a user's profile or a conversation.
 */
package drabenor.windows.model

internal sealed interface PalPublicHandleTarget {
    data class Profile(val user: PalUser) : PalPublicHandleTarget
    data class Conversation(val conversation: PalConversation) : PalPublicHandleTarget
}
