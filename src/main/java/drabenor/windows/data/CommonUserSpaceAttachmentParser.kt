package drabenor.windows.data

import org.json.JSONObject
import drabenor.windows.model.PalAttachment

/**
 * Wraps parseAttachment as a Function1 for attachment JSON objects.
 */
private object CommonUserSpaceAttachmentParser : Function1<JSONObject, PalAttachment> {
    override operator fun invoke(p1: JSONObject): PalAttachment = parseAttachment(p1)
}
