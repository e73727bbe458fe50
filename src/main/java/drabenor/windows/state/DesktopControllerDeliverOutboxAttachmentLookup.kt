/*
 * Looks up an uploaded attachment on the server by its client-side upload id, and returns null if
 * the client finds none.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession

internal suspend fun attachmentForUpload(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    uploadId: String
): PalAttachment? = currentApi.attachmentByClientId(signedIn.token, uploadId)
