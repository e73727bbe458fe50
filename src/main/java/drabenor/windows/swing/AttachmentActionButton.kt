/*
 * Builds a flat, borderless button that shows a 52-pixel resource icon above its title and runs
 * the given callback on click. The selected flag, fixed at construction, sets the resting text
 * colour and whether paintComponent draws an underline bar. Hovering turns the text blue, and
 * leaving restores the resting colour.
 */
package drabenor.windows.swing

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JButton
import javax.swing.SwingConstants

import kotlin.math.max

internal class AttachmentActionButton(
        spec: AttachmentActionSpec,
        private val selected: Boolean,
        action: () -> Unit
) : JButton(spec.title, attachmentResourceIcon(spec.resource, 52)) {
    init {
        horizontalTextPosition = SwingConstants.CENTER
        verticalTextPosition = SwingConstants.BOTTOM
        iconTextGap = 3
        font = palFont(11, true)
        margin = Insets(2, 5, 2, 5)
        // Width is the title's pixel width plus 16, but never under 94, so a 100-pixel title gives
        // 116 and a 60-pixel title gives 94. The height is fixed at 86.
        preferredSize = Dimension(max(94, getFontMetrics(font).stringWidth(spec.title) + 16), 86)
        foreground = if (selected) PalColors.BLUE else PalColors.DEEP_BLUE
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { action() }
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(event: MouseEvent) {
                foreground = PalColors.BLUE
            }

            override fun mouseExited(event: MouseEvent) {
                foreground = if (this@AttachmentActionButton.selected) PalColors.BLUE else PalColors.DEEP_BLUE
            }
        })
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        if (selected) {
            val g = graphics.create() as Graphics2D
            g.color = PalColors.BLUE
            // Draws a 3-pixel bar along the bottom edge, inset 18 pixels on each side, so a
            // 94-wide button gets a 58-pixel bar.
            g.fillRoundRect(18, height - 3, width - 36, 3, 3, 3)
            g.dispose()
        }
    }
}
