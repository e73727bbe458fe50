package drabenor.windows.swing

import java.awt.Component

import org.json.JSONObject

import drabenor.windows.data.parseStory
import drabenor.windows.model.PalThreadContext
import drabenor.windows.state.DesktopController

/**
 * True for these kinds even when the matching id is blank, so openDiscussionSource can still
 * return false for a context this accepts.
 */
internal fun PalThreadContext.hasSourcePreview(): Boolean =
    sourceKind in setOf("media", "story", "trend")

/**
 * Returns true once a preview has been started, not once it is shown. Returns false for other
 * kinds or when the needed ids are blank.
 */
internal fun openDiscussionSource(parent: Component, controller: DesktopController, context: PalThreadContext): Boolean {
    if (context.sourceKind == "trend") {
        val kind = context.trendTargetKind?.takeIf { it.isNotBlank() } ?: return false
        val id = context.trendTargetId?.takeIf { it.isNotBlank() } ?: return false
        showPaidTrendPreview(
            parent = parent,
            controller = controller,
            targets = listOf(JSONObject().put("targetKind", kind).put("targetId", id).put("title", context.text).put("authorName", context.channelTitle)),
            index = 0,
            total = 1,
            preserveViewer = false,
        )
        return true
    }
    if (context.sourceKind == "media" && !context.mediaId.isNullOrBlank()) {
        showMediaComments(parent, controller, context.mediaId, context.text)
        return true
    }
    if (context.sourceKind == "story" && !context.storyId.isNullOrBlank()) {
        // Returns true before this request finishes. A missing story or a failed request shows a
        // notice instead.
        controller.arkObject("/api/v1/stories/${encode(context.storyId)}/comments/thread", "POST", JSONObject()) { payload, error ->
            payload?.optJSONObject("story")?.let(::parseStory)?.let { openStoryPreview(parent, controller, it) }
                ?: controller.showNotice(error ?: "История больше недоступна")
        }
        return true
    }
    return false
}
