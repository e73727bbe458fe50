package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import org.json.JSONArray
import drabenor.windows.data.toJson
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.isPreviewableMedia
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController

/** Opens a message discussion: its source view if available, otherwise the workspace reader. */
internal fun showMessageThread(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    rootMessage: PalMessage,
    focusMessageId: String? = null,
) {
    val source = rootMessage.threadContext
    // The source view wins; the workspace reader is used only when there is no thread context or
    // opening the source reports failure.
    if (source != null && openDiscussionSource(parent, controller, source)) return
    val page = workspaceReader(parent, controller, "Обсуждение") ?: return
    MessageThreadPage(page, controller, conversation, rootMessage, focusMessageId).open()
}
/** Smallest positive sequence number among the messages, or null. */
internal fun threadOldestSequence(messages: JSONArray): Long? =
    (0 until messages.length()).mapNotNull { index ->
        messages.optJSONObject(index)?.optLong("sequence")
    }.filter { it > 0L }.minOrNull()
/** Message row with author avatar, body and timestamp. */
internal fun threadContentRow(
    controller: DesktopController,
    message: PalMessage,
    previewAttachments: Boolean = false,
): JPanel = ThreadMessageRow(controller, message).apply {
    add(ThreadAuthorAvatar(controller, message.sender), BorderLayout.WEST)
    val body = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(message.sender.displayName, 12, PalColors.INK, bold = true))
        // A source preview appears only on the message that is the discussion's own post; other
        // messages with the same context render as ordinary text.
        val source = message.threadContext?.takeIf {
            hasSourcePreview(it) && it.postId == message.id
        }
        if (source != null) {
            add(DiscussionSourcePreview(source, controller) {
                // The row itself is the parent for the source view.
                openDiscussionSource(this@apply, controller, source)
            })
        }
        // A message shows either the source preview or its text body, never both.
        if (message.text.isNotBlank() && source == null) {
            add(vGap(3)); add(threadMessageText(controller, toJson(message), message.text))
        }
        // One flag governs export for both inline previews and the attachment dialog: own
        // messages, or senders that allow content copying.
        val exportAllowed = message.mine || message.sender.allowContentCopy
        message.attachments.forEach { attachment ->
            add(vGap(5))
            // Attachments that are unavailable or not previewable media fall back to a button.
            if (previewAttachments && attachment.available && isPreviewableMedia(attachment)) {
                add(
                    MediaAttachmentPreview(
                        controller,
                        attachment,
                        520,
                        290,
                        allowExport = exportAllowed,
                        rounded = true,
                    ),
                )
            } else {
                add(outlinedButton(userFacingAttachmentName(attachment)) { openAttachmentPreview(
                    this@apply, controller, attachment, exportAllowed, true) }.apply {
                        maximumSize = Dimension(520, 36)
                        // Unavailable attachments stay listed but cannot be opened.
                        isEnabled = attachment.available
                    })
            }
        }
    }
    add(body, BorderLayout.CENTER)
    add(label(formatServerTime(message.createdAt), 9, PalColors.MUTED), BorderLayout.EAST)
}
internal fun compactThreadEmpty(title: String, hint: String): JPanel = JPanel(BorderLayout(12, 0)).apply {
    isOpaque = false
    alignmentX = Component.LEFT_ALIGNMENT
    preferredSize = Dimension(650, 82)
    // Height is fixed at 82 in both preferred and maximum size, so a vertical BoxLayout can widen
    // the card but not stretch it taller.
    maximumSize = Dimension(Int.MAX_VALUE, 82)
    border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 15),
        BorderFactory.createEmptyBorder(12, 14, 12, 14),
    )
    add(JLabel(LineIcon(Glyph.CHAT, PalColors.BLUE, 28)), BorderLayout.WEST)
    add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(title, 14, PalColors.INK, bold = true))
        add(vGap(4))
        add(label(hint, 12, PalColors.MUTED))
    }, BorderLayout.CENTER)
}
