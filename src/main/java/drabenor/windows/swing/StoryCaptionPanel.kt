/*
 * Shows a story caption as white, read-only, word-wrapped text, clipped to two lines when
 * collapsed. A toggle button expands it to at most 220 pixels with a vertical scroll bar.
 * resizeCaption recalculates the heights whenever setCaption runs, the toggle is pressed or the
 * panel is resized, and onExpanded lets the owner react to each toggle.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingConstants

class StoryCaptionPanel(
    private val onExpanded: () -> Unit = {},
) : JPanel(BorderLayout(0, 4)) {
    private val text = JTextArea().apply {
        isEditable = false
        isOpaque = false
        foreground = Color.WHITE
        font = palFont(15)
        lineWrap = true
        wrapStyleWord = true
        border = BorderFactory.createEmptyBorder()
        isFocusable = false
    }
    private val more = flatButton("Далее") {
        expanded = !expanded
        resizeCaption()
        onExpanded()
    }.apply {
        foreground = Color.WHITE
        horizontalAlignment = SwingConstants.LEFT
        name = "storyCaptionExpand"
    }
    // Both scroll bars start off; resizeCaption turns the vertical one on only while the caption
    // is expanded.
    private val viewport = JScrollPane(text).apply {
        border = BorderFactory.createEmptyBorder()
        isOpaque = false
        viewport.isOpaque = false
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
    }
    var expanded: Boolean = false
        private set

    init {
        name = "storyCaption"
        isOpaque = false
        add(viewport, BorderLayout.CENTER)
        add(more, BorderLayout.SOUTH)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) = resizeCaption()
        })
    }

    fun setCaption(value: String) {
        expanded = false
        // The text is replaced only when it differs, so repeated calls keep the scroll position; a
        // new caption scrolls back to the top.
        if (text.text != value) {
            text.text = value
            text.caretPosition = 0
        }
        // A blank caption hides the whole panel.
        isVisible = value.isNotBlank()
        resizeCaption()
    }

    private fun resizeCaption() {
        // Measures at the panel's inner width, with a floor of 120 pixels so a panel not yet laid
        // out (width 0) still gets a usable wrap width.
        val contentWidth = (width - insets.left - insets.right).coerceAtLeast(120)
        // Fixing the width while leaving the height unbounded makes the preferred height reflect
        // the wrapped line count.
        text.setSize(contentWidth, Short.MAX_VALUE.toInt())
        val fullHeight = text.preferredSize.height
        val twoLines = text.getFontMetrics(text.font).height * 2
        // Example with 18-pixel lines and 5 wrapped lines: collapsed shows min(90, 36) = 36, and
        // expanded shows min(90, 220) = 90.
        val shown = if (expanded) minOf(fullHeight, 220) else minOf(fullHeight, twoLines)
        viewport.preferredSize = Dimension(contentWidth, shown)
        viewport.verticalScrollBarPolicy = if (expanded) JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED else JScrollPane.VERTICAL_SCROLLBAR_NEVER
        // The toggle stays visible while expanded even if the text fits, so the caption can always
        // be collapsed again.
        more.isVisible = fullHeight > twoLines || expanded
        more.text = if (expanded) "Свернуть" else "Далее"
        revalidate()
        // The parent is revalidated too, because the caption's new preferred height changes its
        // space in the parent layout.
        parent?.revalidate()
        repaint()
    }
}
