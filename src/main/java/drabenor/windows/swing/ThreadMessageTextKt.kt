/*
 * Builds the text component for a thread message. When the raw JSON parses and has entities, the
 * result is rich text; otherwise it is plain body text. Custom emoji images become 18px icons
 * keyed by emoji id. A spoiler click flips a shared flag and reapplies the entities to the same
 * pane.
 */
@file:JvmName("ThreadMessageTextKt")

package drabenor.windows.swing

import javax.swing.JComponent
import javax.swing.JTextPane
import org.json.JSONObject
import drabenor.windows.data.parseMessage
import drabenor.windows.state.DesktopController

fun threadMessageText(
    controller: DesktopController,
    raw: JSONObject,
    body: String,
): JComponent {
    // If parsing fails, the exception is swallowed and the code falls through to the plain-text
    // path.
    val message = runCatching { parseMessage(raw) }.getOrNull()
    if (message != null && message.entities.isNotEmpty()) {
        // Emojis that have no loaded image are left out of the icon map.
        val customEmojiIcons = message.customEmojis.mapNotNull { emoji ->
            controller.customEmojiImage(emoji)?.let { image -> emoji.id to BufferedArtworkIcon(image, 18) }
        }.toMap()
        var revealed = false
        // Declaring the pane lateinit lets the onSpoiler callback refer to the pane it is passed
        // into.
        lateinit var view: JTextPane
        view = richTextPane(
            text = body,
            entities = message.entities,
            revealSpoilers = revealed,
            customEmojiIcons = customEmojiIcons,
            onLink = { link -> openRichTextLink(controller, link) },
            onSpoiler = {
                revealed = !revealed
                applyTextEntities(view, message.entities, revealed, customEmojiIcons)
                view.revalidate()
                view.repaint()
            },
        ).apply {
            font = palFont(12)
            name = "threadMessageText"
        }
        return view
    }
    // This path runs when parsing fails or the message has no entities.
    return ContentBodyText(body, 12).apply { name = "threadMessageText" }
}
