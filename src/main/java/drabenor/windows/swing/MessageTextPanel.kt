package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel

/** Holds a text component at a fixed width and reports the height it needs at that width. */
class MessageTextPanel(
    private val text: JComponent,
    private val textWidth: Int
) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        add(text, BorderLayout.CENTER)
    }

    override fun getPreferredSize(): Dimension {
        // Sets the fixed width first so the preferred height reflects wrapping at that width;
        // height stays at least 1.
        if (text.width != textWidth) text.setSize(textWidth, text.height.coerceAtLeast(1))
        // Never reports a height under 23 pixels.
        return Dimension(textWidth, text.preferredSize.height.coerceAtLeast(23))
    }

    /**
     * Minimum and maximum equal preferred, so layouts neither stretch nor shrink it.
     */
    override fun getMinimumSize(): Dimension = preferredSize
    override fun getMaximumSize(): Dimension = preferredSize
}
