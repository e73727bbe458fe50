/*
 * Exposes PalConversation.otherUser as a property reference object whose get casts its receiver
 * and returns that user.
 */
package drabenor.windows.state

import kotlin.jvm.internal.PropertyReference1Impl

import drabenor.windows.model.PalConversation

/**
 * A receiver that is not a PalConversation fails the cast.
 */
internal object ConversationOtherUserProperty : PropertyReference1Impl(PalConversation::class.java, "otherUser", "getOtherUser()Lpalcont/windows/model/PalUser;", 0) { override fun get(receiver: kotlin.Any?): kotlin.Any? = (receiver as PalConversation).otherUser }
