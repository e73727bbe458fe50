/*
 * Implements MessageShareTransport without network calls. Sources are looked up in the
 * controller's local content, downloads and upload lookups return null, and an upload just takes
 * the upload id. Sending builds an outgoing message from the draft, numbered after the
 * destination's highest known sequence, with its quote rebuilt from the share session's sources.
 */
package drabenor.windows.state

import java.io.File
import java.time.Instant
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalSourceQuote

// Local transport: shared messages are built in memory instead of being sent to the server.
internal class ShareMessagesTransport(
    private val controller: DesktopController,
    private val delivery: MessageShareSession,
    private val signedIn: PalSession
) : MessageShareTransport {
    /**
     * Finds the quoted message by id in the list stored for its conversation. It returns null if
     * that conversation has no list or no message matches.
     */
    override suspend fun source(quote: PalSourceQuote): PalMessage? {
        return controller.localContent.messagesByConversation[quote.conversationId]
            ?.firstOrNull { it.id == quote.messageId }
    }

    /**
     * Returns null for every attachment, so no file is ever fetched.
     */
    override suspend fun download(attachment: PalAttachment): File? = null

    /**
     * Returns null for every id, so no upload is ever reported as already done.
     */
    override suspend fun uploaded(uploadId: String): PalAttachment? = null

    override suspend fun upload(attachment: PalAttachment, file: File, uploadId: String): PalAttachment {
        // Only stamps the upload id as the attachment id. The file itself is never read.
        return attachment.copy(id = uploadId)
    }

    override suspend fun send(destination: PalConversation, draft: MessageShareDraft): PalMessage {
        // Matches the draft origin's message id against the session sources. With no origin the id
        // is null and the quote is left out.
        val source = delivery.sources.firstOrNull { it.id == draft.origin?.messageId }
        // The sequence is one more than the larger of the destination's last message and the
        // cached history's highest: 7 and 9 give 10, and neither present gives 1. The quote text
        // comes from the draft origin, not from the source message.
        val outgoing = PalMessage(
            id = "demo-share-${draft.clientId}",
            sequence = maxOf(destination.lastMessage?.sequence ?: 0L, controller.cachedHistories[destination.id]?.messages?.maxOfOrNull(PalMessage::sequence) ?: 0L) + 1,
            conversationId = destination.id,
            sender = signedIn.user,
            text = draft.text,
            createdAt = Instant.now().toString(),
            mine = true,
            read = false,
            attachments = draft.attachments,
            entities = draft.entities,
            mediaLayout = draft.mediaLayout,
            sourceQuote = source?.let { origin ->
                PalSourceQuote(
                    messageId = origin.id,
                    conversationId = origin.conversationId,
                    conversationTitle = controller.conversations.firstOrNull { it.id == origin.conversationId }?.title.orEmpty(),
                    senderName = origin.sender.displayName,
                    text = draft.origin?.text.orEmpty(),
                    senderId = origin.sender.id,
                    senderHandle = origin.sender.handle,
                )
            },
        )
        // The message is only returned and is not stored in any history here.
        return outgoing
    }
}
