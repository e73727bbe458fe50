/*
 * Provides a clickable row that previews the source of a discussion, and a function that opens
 * that source. The picture is chosen once at construction: an author avatar, a media thumbnail, or
 * a glyph. The row, its text column and any non-thumbnail picture all call `open` when clicked.
 * `refreshMedia` reloads the picture in place. `openDiscussionSource` dispatches on `sourceKind`
 * to a trend preview, media comments or a story fetch, and returns whether it started anything.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import drabenor.windows.localization.uiText
import drabenor.windows.model.isImageMedia
import drabenor.windows.model.isVideoMedia
import drabenor.windows.model.PalThreadContext
import drabenor.windows.state.DesktopController
import org.json.JSONObject
import drabenor.windows.data.parseStory

/**
 * A compact, full-row target to the exact media discussed by a discussion.
 */
class DiscussionSourcePreview(
    private val context: PalThreadContext,
    private val controller: DesktopController,
    private val open: () -> Unit,
) : JPanel(BorderLayout(8, 0)), MediaRefreshable {
    /**
     * An author takes precedence. Media is previewed only if it is available, not a spoiler, and
     * an image or video. Anything else gets a music glyph for audio or a chat glyph otherwise.
     */
    private val picture: JComponent = when {
        context.previewAuthor != null -> JLabel(userAvatarIcon(controller, context.previewAuthor, 48, false))
        context.mediaPreview?.let { it.available && !it.spoiler && (isImageMedia(it) || isVideoMedia(it)) } == true -> {
            MediaAttachmentPreview(
                controller = controller,
                attachment = context.mediaPreview!!,
                previewWidth = 48,
                previewHeight = 48,
                onOpen = open,
            )
        }
        else -> JLabel(LineIcon(if (context.mediaKind == "audio") Glyph.MUSIC else Glyph.CHAT, PalColors.BLUE, 32)).apply {
            preferredSize = Dimension(48, 48)
        }
    }

    override fun refreshMedia() {
        (picture as? MediaRefreshable)?.refreshMedia()
        // For an author picture, the icon is fetched again from `userAvatarIcon`, while a
        // thumbnail refreshes itself above.
        context.previewAuthor?.let { (picture as? JLabel)?.icon = userAvatarIcon(controller, it, 48, false) }
        repaint()
    }

    init {
        name = "discussionSourcePreview"
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        border = BorderFactory.createEmptyBorder(5, 0, 5, 0)
        installClickHandler(this, open)
        // A thumbnail already receives `open` as its `onOpen`, so only other pictures get a
        // separate click handler.
        if (picture !is MediaAttachmentPreview) installClickHandler(picture, open)
        add(picture, BorderLayout.WEST)

        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(boundLabel(11, PalColors.BLUE, true) {
                // Trend sources show a translated label plus the channel title, stories show only
                // a translated label, and all other kinds show the channel title.
                when (context.sourceKind) {
                    "trend" -> "${uiText("В тренде")} · ${context.channelTitle}"
                    "story" -> uiText("История")
                    else -> context.channelTitle
                }
            })
            // The body is cut to its first 240 characters to keep the row compact.
            add(MessageTextPanel(
                ContentBodyText(context.text.take(240), 12, PalColors.INK),
                280,
            ))
            installClickHandler(this, open)
        }, BorderLayout.CENTER)
        toolTipText = "Открыть исходный материал"
        // This is read after the children are added, so the height fits the content, while the
        // width is capped at 520.
        maximumSize = Dimension(520, preferredSize.height)
    }
}

/**
 * This checks only the kind. `openDiscussionSource` can still return false when the ids it needs
 * are blank.
 */
internal fun PalThreadContext.hasSourcePreview(): Boolean =
    sourceKind in setOf("media", "story", "trend")

internal fun openDiscussionSource(parent: Component, controller: DesktopController, context: PalThreadContext): Boolean {
    if (context.sourceKind == "trend") {
        // A missing or blank target kind or id means nothing can be opened, and false is returned.
        val kind = context.trendTargetKind?.takeIf { it.isNotBlank() } ?: return false
        val id = context.trendTargetId?.takeIf { it.isNotBlank() } ?: return false
        // Builds a one-entry list from the context, so the preview starts at index 0 with nothing
        // further to load.
        showPaidTrendPreview(
            parent = parent,
            controller = controller,
            entries = listOf(JSONObject().put("targetKind", kind).put("targetId", id).put("title", context.text).put("authorName", context.channelTitle)),
            index = 0,
            next = 1,
            more = false,
        )
        return true
    }
    if (context.sourceKind == "media" && !context.mediaId.isNullOrBlank()) {
        showMediaComments(parent, controller, context.mediaId, context.text)
        return true
    }
    if (context.sourceKind == "story" && !context.storyId.isNullOrBlank()) {
        // True is returned before the request completes. If the response lacks a story that
        // parses, the error text is shown, or a fallback notice when there is none.
        controller.arkObject("/api/v1/stories/${encode(context.storyId)}/comments/thread", "POST", JSONObject()) { payload, error ->
            payload?.optJSONObject("story")?.let(::parseStory)?.let { openStoryPreview(parent, controller, it) }
                ?: controller.showNotice(error ?: "История больше недоступна")
        }
        return true
    }
    return false
}
