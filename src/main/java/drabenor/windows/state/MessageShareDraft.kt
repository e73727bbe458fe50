/*
 * Holds one outgoing message for MessageShareTransport.send; the session fills only text, client
 * id and entities for the comment, and every field for copied messages.
 */
package drabenor.windows.state

import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalMessageShareOrigin
import drabenor.windows.model.PalTextEntity

data class MessageShareDraft(
    val text: String,
    val clientId: String,
    val attachments: List<PalAttachment> = emptyList(),
    val entities: List<PalTextEntity> = emptyList(),
    val spoilerAttachmentIds: List<String> = emptyList(),
    val mediaLayout: String = "grid",
    val origin: PalMessageShareOrigin? = null,
)
