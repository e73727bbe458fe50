package drabenor.windows.state

import kotlin.jvm.internal.Ref
import org.json.JSONArray
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStory

/**
 * uploaded.element is read at call time, so it must already hold the attachment; only its id is
 * sent.
 */
internal suspend fun createStoryFrom(
    currentApi: DrabeNorApiClient,
    signedIn: PalSession,
    uploaded: Ref.ObjectRef<PalAttachment>,
    caption: String,
    vip: Boolean,
    overlays: JSONArray
): PalStory = currentApi.createStory(signedIn.token, uploaded.element.id, caption, vip, overlays)
