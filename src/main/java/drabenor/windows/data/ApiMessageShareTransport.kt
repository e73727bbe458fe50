/*
 * Bridges message sharing to the API with one session token. It resolves a quoted source message,
 * downloads an attachment to a local file, re-uploads it and sends a draft to a destination
 * conversation. The upload id given to upload is the same key that uploaded looks up, so an
 * earlier upload can be found by it.
 */
package drabenor.windows.data

import java.io.File
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSourceQuote
import drabenor.windows.state.MessageShareDraft
import drabenor.windows.state.MessageShareTransport

internal class ApiMessageShareTransport(
  private val api: DrabeNorApiClient,
  private val token: String,
) : MessageShareTransport {
  /**
   * Fetches the context around the quoted message and keeps only the entry whose message id and
   * conversation id both match, giving null if none does.
   */
  override suspend fun source(quote: PalSourceQuote): PalMessage? = api.messageContext(token, quote.conversationId, quote.messageId)
    .firstOrNull { candidate -> candidate.id == quote.messageId && candidate.conversationId == quote.conversationId }

  override suspend fun download(attachment: PalAttachment): File = api.downloadAttachment(token, attachment)

  override suspend fun uploaded(uploadId: String): PalAttachment? = api.attachmentByClientId(token, uploadId)

  override suspend fun upload(attachment: PalAttachment, file: File, uploadId: String): PalAttachment = api.uploadAttachment(
    token = token,
    file = file,
    uploadName = attachment.name,
    uploadId = uploadId,
    presentation = attachment.presentation,
    mimeType = attachment.mimeType,
  )

  /**
   * Source id and quote are both null when the draft has no origin.
   */
  override suspend fun send(destination: PalConversation, draft: MessageShareDraft): PalMessage = api.sendMessage(
    token = token,
    conversationId = destination.id,
    text = draft.text,
    attachmentIds = draft.attachments.map(PalAttachment::id),
    sourceMessageId = draft.origin?.messageId,
    sourceQuoteText = draft.origin?.text,
    spoilerAttachmentIds = draft.spoilerAttachmentIds,
    mediaLayout = draft.mediaLayout,
    entities = draft.entities,
    clientId = draft.clientId,
  )
}
