@file:JvmName("SupportApprovalKt")

package drabenor.windows.support

import java.security.MessageDigest

import drabenor.windows.model.PalConversation

// Hex SHA-256 over the conversation and its last message, NUL-separated
fun supportApprovalContext(conversation: PalConversation): String { val last = conversation.lastMessage; return MessageDigest.getInstance("SHA-256").digest(listOf(conversation.id, conversation.updatedAt, last?.id ?: "", last?.sequence.toString(), last?.text ?: "", last?.attachments.toString()).joinToString("\u0000").toByteArray()).joinToString("") { "%02x".format(it) } }
