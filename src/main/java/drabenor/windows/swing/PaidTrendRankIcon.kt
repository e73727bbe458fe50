/*
 * Paints a fixed 22×22 icon of three antialiased rounded bars in PalColors.BLUE, drawn on a copy
 * of the caller's Graphics.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

class PaidTrendRankIcon : Icon {
    override fun getIconWidth() = 22
    override fun getIconHeight() = 22
    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = PalColors.BLUE
        // The bars are 5 px wide at x offsets 2, 9 and 16 and share a bottom edge at y+20. Heights
        // 8, 17 and 12 put their tops at y+12, y+3 and y+8.
        listOf(8, 17, 12).forEachIndexed { index, height ->
            g.fillRoundRect(x + 2 + index * 7, y + 20 - height, 5, height, 2, 2)
        }
        g.dispose()
    }
}
