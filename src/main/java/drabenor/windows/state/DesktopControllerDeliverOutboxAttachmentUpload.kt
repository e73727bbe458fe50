/*
 * Uploads a queued outbox attachment's temporary file with its original name and presentation,
 * tagged with the same upload id that attachmentForUpload searches by.
 */
package drabenor.windows.state

import java.io.File
import drabenor.windows.data.DesktopOutboxAttachment
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession

internal suspend fun uploadOutboxAttachment(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    temporary: File,
    attachment: DesktopOutboxAttachment,
    uploadId: String
): PalAttachment = currentApi.uploadAttachment(
    signedIn.token,
    temporary,
    attachment.originalName,
    uploadId,
    attachment.presentation
)
