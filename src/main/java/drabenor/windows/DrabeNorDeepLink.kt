package drabenor.windows

import drabenor.windows.model.PalCallInvitationLink
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalMessageReference

/**
 * Sealed, so a when over these cases must handle every kind, and adding a new case breaks each
 * exhaustive when until it does.
 */
sealed interface DrabeNorDeepLink {
    data class CallInvitation(
        val invitation: PalCallInvitationLink
    ) : DrabeNorDeepLink

    data class Invitation(
        val invitation: PalConversationInvitation
    ) : DrabeNorDeepLink

    data class Conversation(
        val conversationId: String
    ) : DrabeNorDeepLink

    data class Message(
        val reference: PalMessageReference
    ) : DrabeNorDeepLink

    data class Store(
        val storeId: Int
    ) : DrabeNorDeepLink

    data class PublicHandle(
        val handle: String
    ) : DrabeNorDeepLink

    data class Live(
        val sessionId: String
    ) : DrabeNorDeepLink

    data class PaymentReturn(
        val orderId: Int
    ) : DrabeNorDeepLink

    /**
     * Carries no data, so one shared instance stands for every such link.
     */
    data object TariffReturn : DrabeNorDeepLink
}
