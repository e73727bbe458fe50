package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import javax.swing.JEditorPane.HONOR_DISPLAY_PROPERTIES
import javax.swing.JTextPane

/**
 * Builds a read-only text pane that can be focused and selected; EmojiArt fills its document at
 * the same size and color as the font.
 */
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
        // Makes the pane use its own font and foreground for default text.
        putClientProperty(HONOR_DISPLAY_PROPERTIES, true)
        EmojiArt.populate(
            styledDocument,
            text,
            size,
            color
        )
    }
