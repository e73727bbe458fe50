/*
 * Uploads a local file as an attachment with the session token. It sends the file's own name as
 * the upload name along with the caller's upload id.
 */
package drabenor.windows.state

import java.io.File

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession

internal suspend fun uploadAttachmentCall(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    file: File,
    uploadId: String
): PalAttachment = currentApi.uploadAttachment(
    token = signedIn.token,
    file = file,
    uploadName = file.name,
    uploadId = uploadId
)
