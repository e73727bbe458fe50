/*
 * Maps rich-text entity lists onto Swing styled documents and back, and builds read-only panes
 * that react to links and spoilers. applyTextEntities writes each entity as display styles plus a
 * marker attribute named from a prefix and the entity type. extractTextEntities scans those
 * markers per character to rebuild runs, and both pass through normalizeTextEntities, which
 * clamps, drops empty entities, deduplicates and sorts. updatedTextEntities toggles one type over
 * a selection in list form. normalizeTextLink checks link values before openRichTextLink routes
 * them in-app or to the system browser, and the click handler in richTextPane reads the same
 * markers, so prefix and type names must stay in step.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Font
import java.awt.KeyboardFocusManager
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import drabenor.windows.DrabeNorDeepLink
import drabenor.windows.parseDrabeNorDeepLink
import drabenor.windows.model.PalTextEntity
import drabenor.windows.state.DesktopController

/**
 * Marker attributes carry no styling; they only let extraction, the cursor and click handling find
 * entities again.
 */
private const val ENTITY_ATTRIBUTE_PREFIX = "drabenor.entity."

/**
 * Only these types are scanned by extractTextEntities and accepted by updatedTextEntities;
 * applyTextEntities still marks any other type, but it is never read back.
 */
private val SUPPORTED_ENTITY_TYPES = setOf(
    "quote",
    "spoiler",
    "bold",
    "italic",
    "mono",
    "strikethrough",
    "link",
    "text_color",
    "background_color",
    "font_family",
    "custom_emoji"
)

/**
 * For these types a null value in updatedTextEntities means clearing only, since no entity is
 * added without a value.
 */
private val VALUE_ENTITY_TYPES = setOf(
    "link",
    "text_color",
    "background_color",
    "font_family",
    "custom_emoji"
)

/**
 * Offsets are document positions; entities reaching past the end are clamped or dropped by
 * normalization before styling.
 */
fun applyTextEntities(
    pane: JTextPane,
    entities: List<PalTextEntity>,
    revealSpoilers: Boolean = true,
    customEmojiIcons: Map<String, Icon> = emptyMap()
) {
    val document = pane.styledDocument
    // An empty document keeps its markers in the input attributes, which text typed next would take.
    if (document.length <= 0) return pane.inputAttributes.removeAttributes(pane.inputAttributes)
    // Replacing with an empty set first drops styles and markers from any earlier call, so
    // re-applying a changed list leaves no stale entities.
    document.setCharacterAttributes(0, document.length, SimpleAttributeSet(), true)
    // sortedBy is stable and puts false before true, so only hidden spoilers move, keeping their
    // order. Example: [spoiler at 0, bold at 2] with revealSpoilers false becomes [bold at 2,
    // spoiler at 0].
    normalizeTextEntities(entities, document.length).sortedBy { !revealSpoilers && it.type == "spoiler" }.forEach { entity ->
        val iconKey = entity.value.orEmpty().removePrefix("custom:")
        val attributes = entityAttributes(entity, revealSpoilers, customEmojiIcons[iconKey])
        // A valueless entity is marked with Boolean true, which extractTextEntities maps back to a
        // null value.
        attributes.addAttribute(ENTITY_ATTRIBUTE_PREFIX + entity.type, entity.value ?: true)
        // Attributes are merged rather than replaced, so overlapping entities combine. Where two
        // entities set the same style, the one later in normalized order wins, except that hidden
        // spoilers are applied last so their colors always hide the text.
        document.setCharacterAttributes(entity.offset, entity.length, attributes, false)
    }
}

/**
 * Makes one pass over the document per supported type, so cost grows with types times length. A
 * run is a stretch of consecutive characters with an equal marker value, so touching entities with
 * the same value merge: bold 0..3 and bold 3..5 come back as one bold entity at offset 0, length
 * 5, while links with different values stay separate.
 */
fun extractTextEntities(pane: JTextPane): List<PalTextEntity> {
    val document = pane.styledDocument
    if (document.length <= 0) return emptyList()
    val result = mutableListOf<PalTextEntity>()
    for (type in SUPPORTED_ENTITY_TYPES) {
        val attributeName = ENTITY_ATTRIBUTE_PREFIX + type
        var offset = 0
        while (offset < document.length) {
            val currentValue = document.getCharacterElement(offset).attributes.getAttribute(attributeName)
            if (currentValue == null) {
                offset++
                continue
            }
            val start = offset
            offset++
            while (offset < document.length &&
                document.getCharacterElement(offset).attributes.getAttribute(attributeName) == currentValue
            ) {
                offset++
            }
            result += PalTextEntity(
                type = type,
                offset = start,
                length = offset - start,
                value = currentValue.takeIf { it != true }?.toString()
            )
        }
    }
    // Normalizing re-sorts the type-by-type scan into offset order.
    return normalizeTextEntities(result, document.length)
}

/**
 * Toggles one type over the selection, whose ends may come in either order and are clamped to
 * textLength. If every selected position is already covered by this type with the same value, the
 * type is removed there; otherwise entities of this type are cut out of the selection and one new
 * entity spanning it is added, replacing any differing value. Example: bold at offset 0, length
 * 10, then unbolding 3..6 leaves bold 0..3 and 6..10.
 */
fun updatedTextEntities(
    current: List<PalTextEntity>,
    textLength: Int,
    selectionStart: Int,
    selectionEnd: Int,
    type: String,
    value: String? = null
): List<PalTextEntity> {
    val start = minOf(selectionStart, selectionEnd).coerceIn(0, textLength)
    val end = maxOf(selectionStart, selectionEnd).coerceIn(start, textLength)
    // An empty selection or an unsupported type only normalizes the list.
    if (end <= start || type !in SUPPORTED_ENTITY_TYPES) {
        return normalizeTextEntities(current, textLength)
    }
    // A null value compares as true, matching the marker convention used when applying.
    val targetValue: Any = value ?: true
    // Checks each position separately, so coverage pieced together from several entities also
    // counts.
    val fullyCovered = (start until end).all { position ->
        current.any { entity ->
            entity.type == type &&
                (entity.value ?: true) == targetValue &&
                position >= entity.offset &&
                position < entity.offset + entity.length
        }
    }
    // Entities of this type overlapping the selection keep only their parts outside it.
    val result = current.flatMap { entity ->
        if (entity.type == type &&
            entity.offset < end &&
            entity.offset + entity.length > start
        ) {
            buildList {
                if (entity.offset < start) {
                    add(entity.copy(length = start - entity.offset))
                }
                val entityEnd = entity.offset + entity.length
                if (entityEnd > end) {
                    add(entity.copy(offset = end, length = entityEnd - end))
                }
            }
        } else {
            listOf(entity)
        }
    }.toMutableList()
    // Nothing is added when the selection was fully covered, which turns the style off. A value
    // type with a null value also adds nothing: text_color over 2..5 with no value just clears
    // colors there.
    if (!fullyCovered && (value != null || type !in VALUE_ENTITY_TYPES)) {
        result += PalTextEntity(type = type, offset = start, length = end - start, value = value)
    }
    return normalizeTextEntities(result, textLength)
}

/**
 * Clamps each entity into 0..textLength, drops those left empty, removes exact duplicates and
 * sorts by offset, then type, then value with nulls first. Overlapping entities are not merged.
 * Example: offset -2, length 5, textLength 10 becomes offset 0, length 3.
 */
fun normalizeTextEntities(entities: List<PalTextEntity>, textLength: Int): List<PalTextEntity> {
    return entities.mapNotNull { entity ->
        val start = entity.offset.coerceIn(0, textLength)
        val end = (entity.offset + entity.length).coerceIn(start, textLength)
        if (end <= start) null else entity.copy(offset = start, length = end - start)
    }.distinct().sortedWith(compareBy(PalTextEntity::offset, PalTextEntity::type, PalTextEntity::value))
}

fun normalizeTextLink(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty() || trimmed.length > 2048) return null
    // Trimming has already removed outer whitespace, so this rejects inner spaces and control
    // characters.
    if (trimmed.any { character -> character.isWhitespace() || character.code < 0x20 }) return null
    val candidate = if (Regex("^[A-Za-z][A-Za-z0-9+.-]*:.*$").matches(trimmed)) trimmed else "https://$trimmed"
    val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    if (scheme != "http" && scheme != "https") return null
    // java.net.URI leaves the host null when the authority cannot be parsed as a server host;
    // links with user info are refused as well.
    if (uri.host.isNullOrBlank() || uri.userInfo != null) return null
    // URI.port is -1 when no port is written.
    if (uri.port != -1 && uri.port !in 1..65535) return null
    if (uri.rawAuthority.orEmpty().contains('\\')) return null
    // toASCIIString percent-encodes any non-ASCII characters.
    return uri.toASCIIString()
}

/**
 * A rejected link only shows a notice. Deep links that parse to a known destination open in the
 * app; anything else goes to the system browser.
 */
fun openRichTextLink(controller: DesktopController, value: String) {
    val link = normalizeTextLink(value)
    if (link == null) {
        controller.showNotice("Ссылка имеет небезопасный формат")
        return
    }
    // The previews need an owner window, so with no active window every valid link goes to the
    // browser.
    val activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    if (activeWindow != null) {
        when (val destination = parseDrabeNorDeepLink(link)) {
            is DrabeNorDeepLink.Invitation -> {
                showConversationInvitationPreview(activeWindow, controller, destination.invitation)
                return
            }

            is DrabeNorDeepLink.CallInvitation -> {
                controller.openCallInvitation(destination.invitation)
                return
            }

            is DrabeNorDeepLink.Message -> {
                openMessageSourceLink(activeWindow, controller, destination.reference)
                return
            }

            is DrabeNorDeepLink.PublicHandle -> {
                openPublicProfileLink(activeWindow, controller, destination.handle)
                return
            }

            is DrabeNorDeepLink.Conversation -> {
                controller.openConversationLink(destination.conversationId)
                return
            }

            is DrabeNorDeepLink.Store -> {
                controller.openStoreLink(destination.storeId)
                return
            }

            else -> Unit
        }
    }
    // Desktop.getDesktop throws where desktop browsing is unsupported; that and browse failures
    // become a notice.
    runCatching { Desktop.getDesktop().browse(URI(link)) }
        .onFailure { controller.showNotice("Не удалось открыть ссылку") }
}

/**
 * Clicks on links and spoilers are reported through the callbacks, not handled here. With
 * fitToWidth the pane takes its parent's width, so text wraps and the height grows in vertical
 * layouts.
 */
fun richTextPane(
    text: String,
    entities: List<PalTextEntity>,
    revealSpoilers: Boolean,
    customEmojiIcons: Map<String, Icon> = emptyMap(),
    fitToWidth: Boolean = false,
    onLink: (String) -> Unit,
    onSpoiler: () -> Unit
): JTextPane {
    val pane = object : JTextPane() {
        override fun getPreferredSize(): Dimension {
            if (!fitToWidth) return super.getPreferredSize()
            // Before layout the parent width is 0, so 300 is used. Example: parent 400 wide with
            // insets 10 and 10 gives 380; the result never drops below 50.
            val availableWidth = parent?.width?.takeIf { it > 0 } ?: 300
            val horizontalInsets = parent?.insets?.let { it.left + it.right } ?: 0
            val targetWidth = (availableWidth - horizontalInsets).coerceAtLeast(50)
            // Sizing to the target width first makes the superclass report the wrapped height for
            // that width; the height is kept at 24 or more.
            if (width != targetWidth) setSize(targetWidth, height.coerceAtLeast(1))
            return Dimension(
                targetWidth,
                super.getPreferredSize().height.coerceAtLeast(24)
            )
        }

        // The width may stretch, but the height is pinned so box layouts do not enlarge the pane
        // vertically.
        override fun getMaximumSize(): Dimension = if (fitToWidth) {
            Dimension(Int.MAX_VALUE, preferredSize.height)
        } else {
            super.getMaximumSize()
        }

        override fun scrollRectToVisible(rect: Rectangle) {
            // A width-fitted pane scrolls its ancestor viewport only while it has focus.
            if (!fitToWidth || isFocusOwner) {
                super.scrollRectToVisible(rect)
            }
        }
    }
    pane.isEditable = false
    pane.isOpaque = false
    pane.border = BorderFactory.createEmptyBorder()
    pane.font = palFont(15)
    pane.foreground = PalColors.INK
    pane.alignmentX = Component.LEFT_ALIGNMENT
    pane.text = text
    applyTextEntities(pane, entities, revealSpoilers, customEmojiIcons)
    pane.addMouseMotionListener(object : MouseAdapter() {
        override fun mouseMoved(event: java.awt.event.MouseEvent) {
            // Clamping keeps the lookup inside the document, including 0..0 when it is empty.
            val position = pane.viewToModel2D(event.point)
                .coerceIn(0, pane.styledDocument.length.coerceAtLeast(1) - 1)
            val attributes = pane.styledDocument.getCharacterElement(position).attributes
            pane.cursor = if (
                attributes.getAttribute(ENTITY_ATTRIBUTE_PREFIX + "link") != null ||
                attributes.getAttribute(ENTITY_ATTRIBUTE_PREFIX + "spoiler") != null
            ) Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) else Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
        }
    })
    pane.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(event: java.awt.event.MouseEvent) {
            // Only a plain single left click with no selection acts, so selecting text by dragging
            // never opens links.
            if (!SwingUtilities.isLeftMouseButton(event) || event.clickCount != 1 || pane.selectionStart != pane.selectionEnd) {
                return
            }
            if (pane.styledDocument.length <= 0) return
            val position = pane.viewToModel2D(event.point).coerceIn(0, pane.styledDocument.length - 1)
            val attributes = pane.styledDocument.getCharacterElement(position).attributes
            // A hidden spoiler has equal foreground and background, so clicking it reveals first
            // even over a link; once revealed, a link under it opens instead.
            if (attributes.getAttribute(ENTITY_ATTRIBUTE_PREFIX + "spoiler") != null &&
                StyleConstants.getForeground(attributes) == StyleConstants.getBackground(attributes)
            ) {
                onSpoiler()
                return
            }
            attributes.getAttribute(ENTITY_ATTRIBUTE_PREFIX + "link")?.let { link ->
                onLink(link.toString())
                return
            }
            // A revealed spoiler without a link still reports its click.
            if (attributes.getAttribute(ENTITY_ATTRIBUTE_PREFIX + "spoiler") != null) {
                onSpoiler()
            }
        }
    })
    return pane
}

/**
 * Builds display styles for one entity; unknown types get none and are only marked by the caller.
 */
private fun entityAttributes(
    entity: PalTextEntity,
    revealSpoilers: Boolean,
    customEmojiIcon: Icon?
): SimpleAttributeSet {
    val attributes = SimpleAttributeSet()
    when (entity.type) {
        "bold" -> StyleConstants.setBold(attributes, true)
        "italic" -> StyleConstants.setItalic(attributes, true)
        "strikethrough" -> StyleConstants.setStrikeThrough(attributes, true)
        "spoiler" -> {
            // Hidden spoilers paint text and background in the same color, which the click handler
            // relies on to tell them apart.
            if (revealSpoilers) {
                StyleConstants.setBackground(attributes, Color(0xDC, 0xEA, 0xFF))
            } else {
                StyleConstants.setForeground(attributes, PalColors.MUTED)
                StyleConstants.setBackground(attributes, PalColors.MUTED)
            }
        }
        "link" -> {
            StyleConstants.setUnderline(attributes, true)
            StyleConstants.setForeground(attributes, PalColors.BLUE)
        }
        "mono" -> {
            StyleConstants.setFontFamily(attributes, Font.MONOSPACED)
            StyleConstants.setBackground(attributes, Color(0xE8, 0xEE, 0xF7))
        }
        "text_color" -> parseEntityColor(entity.value)?.let { StyleConstants.setForeground(attributes, it) }
        "background_color" -> parseEntityColor(entity.value)?.let { StyleConstants.setBackground(attributes, it) }
        "font_family" -> StyleConstants.setFontFamily(
            attributes,
            when (entity.value) {
                "mono" -> Font.MONOSPACED
                "serif" -> Font.SERIF
                "cursive" -> "Segoe Print"
                else -> Font.SANS_SERIF
            }
        )
        "custom_emoji" -> if (customEmojiIcon != null) {
            StyleConstants.setIcon(attributes, customEmojiIcon)
        } else {
            StyleConstants.setBold(attributes, true)
            StyleConstants.setForeground(attributes, PalColors.BLUE)
        }
        "quote" -> {
            StyleConstants.setItalic(attributes, true)
            StyleConstants.setForeground(attributes, PalColors.DEEP_BLUE)
            StyleConstants.setBackground(attributes, Color(0xE7, 0xF1, 0xFF))
        }
    }
    return attributes
}

/**
 * Accepts exactly six hex digits, with optional surrounding spaces and a leading '#'; anything
 * else yields null and the color is skipped. Example: "#1A2B3C" gives an opaque Color(0x1A2B3C).
 */
private fun parseEntityColor(value: String?): Color? {
    val clean = value?.trim()?.removePrefix("#").orEmpty()
    if (!Regex("[0-9A-Fa-f]{6}").matches(clean)) return null
    return runCatching { Color(clean.toInt(16)) }.getOrNull()
}
