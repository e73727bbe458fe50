package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import kotlin.math.min

import javax.swing.AbstractButton
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalUser
import drabenor.windows.model.RootDestination
import drabenor.windows.model.isAudioMedia
import drabenor.windows.model.isPalVideoNote
import drabenor.windows.state.DesktopController

/**
 * A blank message counts as none; the flag is true only for a non-blank message that differs from
 * the previous key, so repeating the same text raises nothing.
 */
internal fun transientMessageState(message: String?, previousKey: String?): TransientMessageState {
    val key = message?.ifBlank { null }
    return TransientMessageState(key, key != null && key != previousKey)
}

internal fun RootDestination.glyph(): Glyph = when (this) {
    RootDestination.CHATS -> Glyph.PAL_MESSAGE
    RootDestination.CHANNELS -> Glyph.PODCASTS
    RootDestination.STORES -> Glyph.STORE_OUTLINED
    RootDestination.BLOGS -> Glyph.SQUAD
    RootDestination.MEDIA -> Glyph.SMART_DISPLAY
}

/**
 * Messages with zero or several attachments always get a bubble; only a lone video note or a
 * standalone audio message is drawn without one.
 */
internal fun shouldPaintMessageBubble(message: PalMessage): Boolean {
    val attachment = message.attachments.singleOrNull() ?: return true
    if (attachment.isPalVideoNote()) return false
    return !isStandaloneAudioMessage(message)
}

/**
 * Standalone means one available audio attachment and nothing else to show: no text, poll, reply,
 * quote or text background.
 */
internal fun isStandaloneAudioMessage(message: PalMessage): Boolean {
    val attachment = message.attachments.singleOrNull() ?: return false
    return attachment.isAudioMedia() &&
        attachment.available &&
        message.text.isBlank() &&
        message.poll == null &&
        message.replyTo == null &&
        message.sourceQuote == null &&
        message.textBackground == null
}

internal fun PalMediaItem.mediaGlyph(): Glyph = when (kind.lowercase()) {
    "video" -> Glyph.MOVIE
    "audio", "music" -> Glyph.MUSIC
    "image", "photo" -> Glyph.MEDIA
    else -> Glyph.FILE
}

internal fun PalMediaItem.mediaOpenLabel(): String = when {
    // Kind is matched case-insensitively, and an image MIME type opens whatever the kind.
    // Everything else is played.
    kind.lowercase() in setOf("photo", "image", "file", "application") -> "Открыть"
    attachment.mimeType.startsWith("image/") -> "Открыть"
    else -> "Воспроизвести"
}

internal fun PalMediaItem.mediaAccent(): Color = when (mediaGlyph()) {
    Glyph.MOVIE -> PalColors.BLUE
    Glyph.MUSIC -> Color(0x6B46D8)
    Glyph.MEDIA -> PalColors.BLUE
    else -> PalColors.GREEN
}

internal fun PalMediaItem.formattedDuration(): String {
    // Minutes are not wrapped into hours: 3725 seconds gives "62:05".
    val minutes = durationSeconds / 60
    val seconds = (durationSeconds % 60).toString().padStart(2, '0')
    return "$minutes:$seconds"
}

internal fun userAvatarIcon(
    controller: DesktopController,
    user: PalUser,
    size: Int,
    online: Boolean = user.online
): Icon {
    // An explicit male or female avatar key, in any case, wins over the user's gender.
    val avatarKey = when (user.avatar.key?.lowercase()) {
        "male" -> "male"
        "female" -> "female"
        else -> user.gender
    }
    return LiveAvatarIcon(size) {
        AvatarIcon(
            label = user.displayName,
            online = online,
            size = size,
            image = controller.userAvatarImage(user),
            defaultAvatarKey = avatarKey
        )
    }
}

/**
 * Direct chats reuse the user's avatar. Other kinds try the conversation image, then a glyph for
 * the kind, then a default keyed by conversation id.
 */
internal fun conversationAvatarIcon(
    controller: DesktopController,
    conversation: PalConversation,
    size: Int
): Icon = conversation.otherUser?.takeIf { conversation.kind == "direct" }
    ?.let { user -> userAvatarIcon(controller, user, size) }
    ?: LiveAvatarIcon(size) {
        controller.conversationAvatarImage(conversation)?.let { image ->
            AvatarIcon(conversation.title, online = false, size = size, image = image)
        } ?: when (conversation.kind) {
            "favorites" -> CircleGlyphAvatarIcon(Glyph.BOOKMARK, Color(0xD6A313), size)
            "self" -> ResourceImageIcon("miniya_lion_avatar.png", size)
            "group" -> CircleGlyphAvatarIcon(Glyph.GROUP, PalColors.DEEP_BLUE, size)
            "channel" -> CircleGlyphAvatarIcon(Glyph.TAG, PalColors.GREEN, size)
            else -> AvatarIcon(
                label = conversation.title,
                online = false,
                size = size,
                defaultAvatarKey = "person:${conversation.id}"
            )
        }
    }

internal fun storeAvatarIcon(controller: DesktopController, store: PalStore, size: Int): Icon =
    LiveAvatarIcon(size) {
        AvatarIcon(
            label = store.name,
            size = size,
            image = controller.remoteImage("store-${store.id}-logo", store.logoUrl),
            defaultAvatarKey = "store:${store.id}"
        )
    }

internal fun blogAvatarIcon(controller: DesktopController, blog: PalBlog, size: Int): Icon =
    LiveAvatarIcon(size) {
        AvatarIcon(
            label = blog.title.trim().take(1).uppercase(),
            size = size,
            image = blog.avatar?.let(controller::attachmentPreviewImage),
            background = parseHex(blog.accentHex)
        )
    }

internal fun mediaAvatarIcon(controller: DesktopController, item: PalMediaItem, size: Int): Icon =
    LiveAvatarIcon(size) {
        // The thumbnail is tried first. The attachment itself is used only when it is an image or
        // a video.
        val image = item.thumbnail?.let(controller::attachmentPreviewImage)
            ?: item.attachment.takeIf {
                it.mimeType.startsWith("image/") || it.mimeType.startsWith("video/")
            }?.let(controller::attachmentPreviewImage)
        if (image != null) {
            AvatarIcon(item.title, size = size, image = image)
        } else {
            CircleGlyphAvatarIcon(item.mediaGlyph(), item.mediaAccent(), size)
        }
    }

private fun scaledImageIcon(source: BufferedImage, maxWidth: Int, maxHeight: Int): ImageIcon {
    // Scale is capped at 1.0, so images are only shrunk, never enlarged, and the aspect ratio is
    // kept: 800x600 into 200x200 gives 0.25, so 200x150.
    val scale = min(1.0, min(maxWidth.toDouble() / source.width, maxHeight.toDouble() / source.height))
    // Each side is at least 1 pixel, so very thin images still produce a valid image.
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g = scaled.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.drawImage(source, 0, 0, width, height, null)
    g.dispose()
    return ImageIcon(scaled)
}

internal fun formatFileSize(bytes: Long): String = when {
    // Binary units, formatted in the default locale: 1_572_864 bytes gives "1.5 МБ".
    bytes >= 1_073_741_824L -> "%.1f ГБ".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f МБ".format(bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.1f КБ".format(bytes / 1_024.0)
    else -> "$bytes Б"
}

// Picks the Russian plural form of the noun for the given count.
internal fun messageCountLabel(count: Int): String {
    // Negative counts show as 0. The 11..14 check comes first, so 111 takes "сообщений", not
    // "сообщение".
    val safe = count.coerceAtLeast(0)
    val noun = when {
        safe % 100 in 11..14 -> "сообщений"
        safe % 10 == 1 -> "сообщение"
        safe % 10 in 2..4 -> "сообщения"
        else -> "сообщений"
    }
    return "${safe.formatCount()} $noun"
}

/**
 * Only a single left click that is not a popup trigger runs the action, so double clicks and
 * context-menu clicks are ignored.
 */
internal fun installClickHandler(component: Component, action: () -> Unit) {
    component.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(event: MouseEvent) {
            if (SwingUtilities.isLeftMouseButton(event) && event.clickCount == 1 && !event.isPopupTrigger) {
                action()
            }
        }
    })
    component.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    // Children get their own listener because they take mouse events themselves. Buttons, text
    // components and scroll panes keep their own click behaviour. Children added later are not
    // covered.
    if (component is Container) {
        component.components.forEach { child ->
            if (child !is AbstractButton && child !is JTextComponent && child !is JScrollPane) {
                installClickHandler(child, action)
            }
        }
    }
}

/**
 * All three document events, including attribute changes, run the same block.
 */
internal fun simpleDocumentListener(block: () -> Unit): DocumentListener = object : DocumentListener {
    override fun insertUpdate(event: DocumentEvent?) = block()
    override fun removeUpdate(event: DocumentEvent?) = block()
    override fun changedUpdate(event: DocumentEvent?) = block()
}
