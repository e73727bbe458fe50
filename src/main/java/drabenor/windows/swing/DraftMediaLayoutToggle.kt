/*
 * A fixed 62×30 clickable control that switches a draft's attachment layout between "grid" and
 * "carousel", repainting and reporting each new value through onToggle. The current value lives
 * only in the mutable layout field. Painting reads that field to tint the matching glyph blue and
 * to move the underline under the left or right half.
 */
package drabenor.windows.swing

import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JComponent

class DraftMediaLayoutToggle(
    private var layout: String,
    private val onToggle: (String) -> Unit
) : JComponent() {

    init {
        preferredSize = Dimension(62, 30)
        // Minimum and maximum equal the preferred size, so size-aware layouts cannot stretch or
        // shrink the fixed pixel geometry drawn below.
        minimumSize = preferredSize
        maximumSize = preferredSize
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        toolTipText = if (layout == "grid") "Вложения будут отправлены сеткой" else "Вложения будут отправлены с листанием"
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // Any value other than "grid", including an unexpected initial string, switches to
                // "grid".
                layout = if (layout == "grid") "carousel" else "grid"
                toolTipText = if (layout == "grid") "Вложения будут отправлены сеткой" else "Вложения будут отправлены с листанием"
                repaint()
                // The callback runs after the field and tooltip are updated, so it receives the
                // new value, not the old one.
                onToggle(layout)
            }
        })
    }

    override fun paintComponent(graphics: Graphics) {
        // Drawing on a copy keeps the color and quality hints set here out of the shared Graphics;
        // dispose releases the copy.
        val g = graphics.create() as Graphics2D
        applyDraftQuality(g)
        drawGridGlyph(g, 8, 6, layout == "grid")
        drawCarouselGlyph(g, 39, 6, layout == "carousel")
        g.color = PalColors.LINE
        g.fillRect(3, height - 3, width - 6, 1)
        g.color = PalColors.BLUE
        if (layout == "grid") {
            // The left segment spans x 3..28 under the grid glyph and the right one spans 34..59
            // under the carousel glyph; both sit above the 1 px divider.
            g.fillRoundRect(3, height - 4, 25, 3, 3, 3)
        } else {
            g.fillRoundRect(34, height - 4, 25, 3, 3, 3)
        }
        g.dispose()
    }

    private fun drawGridGlyph(g: Graphics2D, x: Int, y: Int, active: Boolean) {
        g.color = if (active) PalColors.BLUE else PalColors.MUTED
        for (row in 0..1) {
            for (column in 0..1) {
                // Four 5×5 cells on a 7 px pitch make the 2×2 glyph 12 px wide from x.
                g.drawRoundRect(x + column * 7, y + row * 7, 5, 5, 2, 2)
            }
        }
    }

    private fun drawCarouselGlyph(g: Graphics2D, x: Int, y: Int, active: Boolean) {
        g.color = if (active) PalColors.BLUE else PalColors.MUTED
        g.drawRoundRect(x, y + 2, 11, 11, 3, 3)
        // Bars at x-3 and x+14 flank the 11 px frame as neighbouring slides.
        g.drawLine(x - 3, y + 4, x - 3, y + 11)
        g.drawLine(x + 14, y + 4, x + 14, y + 11)
    }
}
