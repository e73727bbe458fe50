/*
 * Decides which context-menu actions a message offers and turns a set of messages into plain text
 * for copying. messageContextActions is the entry point: it leans on canCopyMessage and
 * canBlockMessageAuthor, and also calls memberPinAllowed and currentReactionPolicy, appending
 * actions in a fixed order that callers receive unchanged. Confirmed or clientless messages get
 * the full menu, and pending local drafts get a short one. messagesPlainText is independent of the
 * menu logic.
 */
package drabenor.windows.model

/** Only sent messages that are not system events can be selected. */
fun PalMessage.canSelectMessage(): Boolean =
    localDeliveryState == "sent" && entities.none { it.type == "system_event" }

/**
 * Own messages are always copyable; for others it depends on the sender's allowContentCopy flag.
 */
fun PalMessage.canCopyMessage(): Boolean =
    mine || sender.allowContentCopy

/**
 * Never offered for own messages or for senders whose id starts with "conversation:". Direct chats
 * allow it until the conversation is already blockedByMe; groups and channels require the
 * ban_members admin permission; any other kind returns false.
 */
fun canBlockMessageAuthor(conversation: PalConversation, message: PalMessage): Boolean =
    !message.mine &&
        !message.sender.id.startsWith("conversation:") &&
        when (conversation.kind) {
            "direct" -> !conversation.blockedByMe
            "group", "channel" -> conversation.adminPermissions.contains("ban_members")
            else -> false
        }

fun messageContextActions(
    message: PalMessage,
    conversation: PalConversation,
    readOnly: Boolean = false,
    inThread: Boolean = false,
    allowSelection: Boolean = true,
): List<MessageAction> {
    val actions = mutableListOf<MessageAction>()
    // System events get an empty list before the delivery state is even looked at.
    if (message.entities.any { it.type == "system_event" }) return actions

    // Unsent local messages with a client id only get the local actions.
    if (message.localDeliveryState == "sent" || message.localClientId.isNullOrBlank()) {
        val canCopy = message.canCopyMessage()
        val canManage = conversation.adminPermissions.contains("delete_messages")

        if (allowSelection && !readOnly) actions += MessageAction.SELECT
        if (
            !inThread &&
            !readOnly &&
            memberPinAllowed(
                conversation.kind,
                conversation.role,
                conversation.adminPermissions,
                conversation.memberActions,
                conversation.canPinOwn,
                message.mine,
            )
        ) actions += MessageAction.PIN
        actions += MessageAction.REPLY
        if (canCopy && message.text.isNotBlank()) {
            // Channels additionally require conversation.canManage, so plain subscribers who can
            // post still see only QUOTE_SHARE.
            if (conversation.canPost && (conversation.kind != "channel" || conversation.canManage)) {
                actions += MessageAction.REPLY_WITH_QUOTE
            }
            actions += MessageAction.QUOTE_SHARE
        }
        if (!readOnly && message.mine && message.published && message.supplementToId == null) {
            actions += MessageAction.SUPPLEMENT
        }
        // Discussion is offered only for published messages not already tied to a thread post.
        // Channels also need comments enabled and a non-blank linkedChatId, and unknown kinds get
        // nothing.
        if (!inThread && message.published && message.threadPostId == null) {
            when (conversation.kind) {
                "direct", "group" -> actions += MessageAction.DISCUSSION
                "channel" -> if (conversation.commentsEnabled && !conversation.linkedChatId.isNullOrBlank()) {
                    actions += MessageAction.DISCUSSION
                }
            }
        }
        if (canCopy) actions += MessageAction.SHARE
        if (message.mine) actions += MessageAction.VIEWERS
        if ((message.mine || canManage) && message.reactions.isNotEmpty()) {
            actions += MessageAction.REACTION_USERS
        }
        if (canCopy && message.text.isNotBlank()) actions += MessageAction.COPY
        if (message.mine && !readOnly) {
            if (message.poll == null) actions += MessageAction.EDIT
            actions += MessageAction.MOVE
        }
        if (message.poll?.canClose == true && !message.poll.closed) actions += MessageAction.CLOSE_POLL
        if (!message.mine) actions += MessageAction.REPORT
        if (canBlockMessageAuthor(conversation, message)) actions += MessageAction.SENDER_SAFETY
        if (!readOnly && (message.mine || canManage)) actions += MessageAction.DELETE
        // ALL_REACTIONS is shown unless the policy combined from the message and the conversation
        // has mode "none".
        if (currentReactionPolicy(
                message.reactionPolicy,
                conversation.reactionPolicy,
            ).mode != "none") actions += MessageAction.ALL_REACTIONS
        if (message.sourceQuote?.canOpen == true) actions += MessageAction.OPEN_SOURCE
        if (canCopy && message.attachments.any { it.available }) actions += MessageAction.SAVE_ATTACHMENTS
    } else {
        // Only failed drafts can be retried; other pending states offer just copy and discard.
        if (message.localDeliveryState == "failed") actions += MessageAction.RETRY_LOCAL
        if (message.text.isNotBlank()) actions += MessageAction.COPY
        actions += MessageAction.DISCARD_LOCAL
    }
    return actions
}

/**
 * Duplicate ids keep their first occurrence before sorting. Each body falls back in order: trimmed
 * text, poll question, quoted source text, then attachment names. For example, a message with
 * blank text and attachments a.jpg and b.pdf yields the prefix followed by "a.jpg, b.pdf". Entries
 * are "displayName:\nbody", separated by a blank line.
 */
fun messagesPlainText(messages: List<PalMessage>): String = messages
    .distinctBy { it.id }
    .sortedBy { it.sequence }
    .joinToString("\n\n") { message ->
        val body = message.text.trim().ifBlank { message.poll?.question?.trim().orEmpty() }
            .ifBlank { message.sourceQuote?.text?.trim().orEmpty() }
            .ifBlank {
                if (message.attachments.isNotEmpty()) {
                    "Вложение: ${message.attachments.joinToString { it.name }}"
                } else {
                    "Сообщение"
                }
            }
        "${message.sender.displayName}:\n$body"
    }
