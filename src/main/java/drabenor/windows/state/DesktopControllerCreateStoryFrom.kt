package drabenor.windows.state

import org.json.JSONArray
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStory

/**
 * Only the id of the uploaded attachment is sent.
 */
internal suspend fun createStoryFrom(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    uploaded: PalAttachment,
    caption: String,
    vip: Boolean,
    overlays: JSONArray
): PalStory = currentApi.createStory(signedIn.token, uploaded.id, caption, vip, overlays)
