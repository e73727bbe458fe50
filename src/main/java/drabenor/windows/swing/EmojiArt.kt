/*
 * Turns plain text into styled-document content in which each emoji with a bundled Twemoji SVG
 * becomes an inline icon, while other text shares one font style. At each position the emoji is
 * matched greedily against a lazily built table keyed by first character. Icons are found by a hex
 * code-point resource name and cached per size. emojiText wraps the result in a read-only,
 * transparent JTextPane.
 */
package drabenor.windows.swing

import com.formdev.flatlaf.extras.FlatSVGIcon
import java.awt.Color
import javax.swing.Icon
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument
import java.awt.Component
import java.awt.Cursor
import javax.swing.JEditorPane.HONOR_DISPLAY_PROPERTIES
import javax.swing.JTextPane

internal object EmojiArt {
    const val SOURCE_TEXT_ATTRIBUTE = "drabenor.emoji.sourceText"

    private val classLoader = EmojiArt::class.java.classLoader
    /**
     * Inserting a 385th entry evicts the least recently accessed icon.
     */
    private const val MAX_CACHED_ICON_SIZES = 384
    // Access-ordered map acting as an LRU cache of rendered icons
    private val icons = object : LinkedHashMap<String, Icon>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Icon>?): Boolean =
            size > MAX_CACHED_ICON_SIZES
    }
    // Longest candidates first, so multi-code-point emoji win over their prefixes
    private val candidatesByFirstCharacter: Map<Char, List<String>> by lazy {
        standardEmojiValues.groupBy { it.first() }
            .mapValues { (_, values) -> values.sortedByDescending { it.length } }
    }

    fun icon(value: String, size: Int): Icon? {
        val resource = resourceName(value)
        // A missing asset returns null and caches nothing; populate then inserts the emoji as
        // ordinary text.
        if (classLoader.getResource(resource) == null) return null
        val key = "$resource@$size"
        // Even get reorders an access-ordered LinkedHashMap, so reads must hold the lock as well
        // as writes.
        return synchronized(icons) {
            icons.getOrPut(key) { FlatSVGIcon(resource, size, size, classLoader) }
        }
    }

    fun hasAsset(value: String): Boolean = classLoader.getResource(resourceName(value)) != null

    fun populate(document: StyledDocument, text: String, size: Int, color: Color) {
        val textStyle = SimpleAttributeSet().apply {
            StyleConstants.setFontFamily(this, "Segoe UI")
            StyleConstants.setFontSize(this, size)
            StyleConstants.setForeground(this, color)
        }
        var index = 0
        var textStart = 0
        while (index < text.length) {
            val emoji = candidatesByFirstCharacter[text[index]]
                ?.firstOrNull { text.startsWith(it, index) }
            if (emoji == null) {
                // Advancing by whole code points keeps a surrogate pair from being split across
                // two lookups.
                index += Character.charCount(Character.codePointAt(text, index))
                continue
            }
            // The pending plain run is flushed first so that document order matches text order.
            if (textStart < index) {
                document.insertString(document.length, text.substring(textStart, index), textStyle)
            }
            // Icons render 3 px larger than the font, for example 17 px for the default size of
            // 14.
            val icon = icon(emoji, size + 3)
            if (icon == null) {
                document.insertString(document.length, emoji, textStyle)
            } else {
                val iconStyle = SimpleAttributeSet().apply {
                    StyleConstants.setIcon(this, icon)
                    addAttribute(SOURCE_TEXT_ATTRIBUTE, emoji)
                }
                document.insertString(document.length, "\uFFFC", iconStyle)
            }
            index += emoji.length
            textStart = index
        }
        if (textStart < text.length) {
            document.insertString(document.length, text.substring(textStart), textStyle)
        }
    }

    internal fun resourceKey(value: String): String =
        value.codePoints().toArray().joinToString("-") { it.toString(16) }

    private fun resourceName(value: String): String =
        "emoji/twemoji/${resourceKey(value)}.svg"
}

fun emojiText(
    text: String,
    size: Int = 14,
    color: Color = PalColors.INK
): JTextPane =
    JTextPane().apply {
        this.foreground = color
        font = palFont(size)
        isEditable = false
        isFocusable = true
        isOpaque = false
        border = null
        cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
        selectionColor = Color(0xBF, 0xD8, 0xFA)
        selectedTextColor = PalColors.INK
        alignmentX = Component.LEFT_ALIGNMENT
        // Makes the pane apply its own font and foreground to text that has no explicit
        // attributes.
        putClientProperty(HONOR_DISPLAY_PROPERTIES, true)
        // Runs after all pane styling is set, and appends to the end of the new, empty document.
        EmojiArt.populate(
            styledDocument,
            text,
            size,
            color
        )
    }
