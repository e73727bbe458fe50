/*
 * Looks up an attachment by its upload id using the session token, passing the API client's
 * nullable result straight through.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession

internal suspend fun attachmentByClientIdCall(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    uploadId: String
): PalAttachment? = currentApi.attachmentByClientId(signedIn.token, uploadId)
