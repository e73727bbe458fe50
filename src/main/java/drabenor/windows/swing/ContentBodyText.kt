/*
 * Shows read-only, word-wrapped text in a transparent JTextArea, optionally translated through
 * uiText or produced by a displayText supplier. setText keeps the untranslated value in sourceText
 * so refreshTranslation can redo the translation later. The size overrides make the area wrap to
 * its parent's width inside vertical layouts.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JTextArea
import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.applyDesktopTextFont
import drabenor.windows.localization.markRawText
import drabenor.windows.localization.uiText

class ContentBodyText(
    value: String,
    size: Int = 15,
    color: Color = PalColors.INK,
    private val localized: Boolean = false,
    private val displayText: (() -> String?)? = null
) : JTextArea(value), DesktopLocalizableText {
    /**
     * Holds the untranslated text last passed to setText; refreshTranslation translates from this,
     * not from the text currently shown.
     */
    private var sourceText: String? = value

    init {
        font = palFont(size)
        foreground = color
        lineWrap = true
        wrapStyleWord = true
        isEditable = false
        isOpaque = false
        alignmentX = JComponent.LEFT_ALIGNMENT
        border = null
        if (!localized && displayText == null) markRawText(this)
        // Runs the override again now that localized is set, so the initial value is translated
        // and recorded.
        text = value
        refreshTranslation()
    }

    override fun setText(value: String?) {
        sourceText = value
        // Only the localized variant translates; sourceText keeps the raw value in either case.
        super.setText(if (localized) value?.uiText() else value)
        applyDesktopTextFont(this, text)
    }

    override fun refreshTranslation() {
        if (localized || displayText != null) {
            val value = displayText?.invoke() ?: sourceText?.uiText()
            // Calls super.setText so sourceText is not replaced by the translated string, and
            // skips the update when the text is unchanged.
            if (text != value) super.setText(value)
            applyDesktopTextFont(this, text)
        }
    }

    // Width follows the parent's inner width (300 when unknown), never below 50.
    override fun getPreferredSize(): Dimension {
        val parentWidth = ((parent?.width?.takeIf { it > 0 } ?: 300) -
            (parent?.insets?.let { it.left + it.right } ?: 0)).coerceAtLeast(50)
        // For example, a parent 400 wide with insets of 10 and 10 gives 380. A current width of 0
        // then uses 380, and a width of 500 is capped to 380.
        val available = width.takeIf { it > 0 }?.coerceAtMost(parentWidth)?.coerceAtLeast(50) ?: parentWidth
        // Sizing to that width first lets the superclass compute the wrapped height, which is
        // floored at 24.
        if (width != available) setSize(available, height.coerceAtLeast(1))
        return Dimension(available, super.getPreferredSize().height.coerceAtLeast(24))
    }

    /**
     * Lets box layouts stretch the width but never the height.
     */
    override fun getMaximumSize(): Dimension =
        Dimension(Int.MAX_VALUE, preferredSize.height)

    // Scrolls the enclosing view only while this text has focus.
    override fun scrollRectToVisible(rect: Rectangle) {
        if (isFocusOwner) super.scrollRectToVisible(rect)
    }
}

/** Body text whose literal value is localized before display. */
fun uiBodyText(
    value: String,
    size: Int = 15,
    color: Color = PalColors.INK
): ContentBodyText = ContentBodyText(value, size, color, localized = true)

/** Body text that shows what [render] returns, without translating it. */
fun boundBodyText(
    size: Int = 15,
    color: Color = PalColors.INK,
    render: () -> String?
): ContentBodyText = ContentBodyText("", size, color, displayText = render)
