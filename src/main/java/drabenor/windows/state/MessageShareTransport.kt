/*
 * Backend operations the share session needs: fetching a quoted source post, downloading
 * attachments, re-uploading them with recovery by upload id, and sending one draft to a
 * conversation.
 */
package drabenor.windows.state

import java.io.File

import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSourceQuote

interface MessageShareTransport {
    suspend fun source(quote: PalSourceQuote): PalMessage?
    suspend fun download(attachment: PalAttachment): File?
    suspend fun uploaded(uploadId: String): PalAttachment?
    suspend fun upload(attachment: PalAttachment, file: File, uploadId: String): PalAttachment
    suspend fun send(destination: PalConversation, draft: MessageShareDraft): PalMessage
}
