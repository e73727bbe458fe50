/*
 * Looks up an attachment by its client-side upload id, sending the session token; the result may
 * be null.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession

internal suspend fun attachmentByClientId(currentApi: DrabeNorApiClient, signedIn: PalSession, uploadId: String): PalAttachment? =
    currentApi.attachmentByClientId(signedIn.token, uploadId)
