/*
 * Builds a full-width flat button that opens a message discussion, with a blue message icon and a
 * bold, left-aligned label. Its custom border paints a separator along the top and a chevron at
 * the right edge in the button's foreground colour. It also draws a rounded outline while the
 * pointer is over the button or the button has focus. Sizing is set after the border, so the
 * preferred height already includes the border insets.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.geom.Path2D
import javax.swing.JButton
import javax.swing.SwingConstants
import javax.swing.border.AbstractBorder

fun messageDiscussionFooter(title: String, onOpen: () -> Unit): JButton {
    // Declared before it is assigned so that the border's paint code, which is created inside
    // apply, can reach the finished button. By the time painting happens, the variable is set.
    var footer: JButton? = null
    footer = flatButton(title, LineIcon(Glyph.PAL_MESSAGE, PalColors.BLUE, 17, true), onOpen).apply {
        name = "messageDiscussionFooter"
        font = palFont(12, true)
        foreground = PalColors.BLUE
        iconTextGap = 7
        alignmentX = Component.LEFT_ALIGNMENT
        horizontalAlignment = SwingConstants.LEFT
        isRolloverEnabled = true
        isBorderPainted = true
        border = object : AbstractBorder() {
            // The 25-pixel right inset keeps the label clear of the chevron, which is centred 9
            // pixels in from the right edge.
            override fun getBorderInsets(c: Component): Insets = Insets(7, 0, 6, 25)

            override fun getBorderInsets(c: Component, insets: Insets): Insets {
                insets.top = 7; insets.left = 0; insets.bottom = 6; insets.right = 25
                return insets
            }

            override fun paintBorder(c: Component, graphics: Graphics, x: Int, y: Int, width: Int, height: Int) {
                // Paints on a copy of the graphics so the stroke and colour changes stay local;
                // the copy is disposed at the end.
                val g = graphics.create() as Graphics2D
                applyQuality(g)
                g.color = PalColors.LINE
                g.drawLine(x, y, x + width - 1, y)
                g.color = footer!!.foreground
                g.stroke = BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                val centerY = y + height / 2f
                val centerX = x + width - 9f
                // Chevron on the right edge pointing towards the discussion.
                val arrow = Path2D.Float().apply {
                    moveTo(centerX - 2f, centerY - 4f)
                    lineTo(centerX + 2f, centerY)
                    lineTo(centerX - 2f, centerY + 4f)
                }
                g.draw(arrow)
                if (footer!!.model.isRollover || footer!!.hasFocus()) {
                    // Focus decides the outline colour: a focused button uses its foreground,
                    // while hover alone uses the separator colour.
                    g.color = if (footer!!.hasFocus()) footer!!.foreground else PalColors.LINE
                    g.drawRoundRect(x, y + 2, width - 1, height - 3, 9, 9)
                }
                g.dispose()
            }
        }
        val width = preferredSize.width
        // Keeps the natural width but at least 34 pixels of height. The maximum size lets layouts
        // stretch the button horizontally only.
        preferredSize = Dimension(width, maxOf(34, preferredSize.height))
        minimumSize = preferredSize
        maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
        toolTipText = title
    }
    return footer
}
