/*
 * Uploads a local file as an attachment under the session token, sending the file's own name and
 * the client-chosen upload id.
 */
package drabenor.windows.state

import java.io.File
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession

internal suspend fun uploadAttachmentFile(currentApi: DrabeNorApiClient, signedIn: PalSession, file: File, uploadId: String): PalAttachment =
    currentApi.uploadAttachment(signedIn.token, file, file.name, uploadId)
