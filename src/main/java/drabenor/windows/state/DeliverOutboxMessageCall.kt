/*
 * Sends one queued outbox message through the API. Its fields are copied from the queued entry,
 * and its attachment ids come from the attachments already uploaded for it.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopOutboxMessage
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalSession

/**
 * The uploaded list must line up index by index with queued.attachmentFiles. For example, with
 * files [a (spoiler), b] and uploaded [x, y], attachmentIds is [x, y] and spoilerAttachmentIds is
 * [x]. If uploaded is shorter, files past its end get no spoiler id. The scheduled time goes
 * through controller.effectiveScheduledAt instead of being sent as queued.
 */
internal suspend fun deliverOutboxMessageCall(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    queued: DesktopOutboxMessage,
    uploaded: List<PalAttachment>,
    controller: DesktopController
): PalMessage = currentApi.sendMessage(
    token = signedIn.token,
    conversationId = queued.conversationId,
    text = queued.text,
    attachmentIds = uploaded.map { it.id },
    replyToId = queued.replyToId,
    sourceMessageId = queued.sourceMessageId,
    sourceQuoteText = queued.sourceQuoteText,
    supplementToId = queued.supplementToId,
    // Uploaded ids are matched to the queued files by position; only spoiler files are listed.
    spoilerAttachmentIds = queued.attachmentFiles.mapIndexedNotNull { index, file ->
        uploaded.getOrNull(index)
            ?.id
            ?.takeIf { file.spoiler }
    },
    mediaLayout = queued.mediaLayout,
    scheduledAt = controller.effectiveScheduledAt(queued.scheduledAt),
    poll = queued.poll,
    entities = queued.entities,
    textBackgroundId = queued.textBackgroundId,
    threadPostId = queued.threadPostId,
    clientId = queued.clientId
)
