/*
 * Paints a 35x19 icon of four coloured bars of different heights. The bars are 8 px wide on a 9-px
 * pitch and stand on the bottom edge.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D

import javax.swing.Icon

class PollPodiumIcon : Icon {
    override fun getIconWidth() = 35

    override fun getIconHeight() = 19

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        val g = graphics.create() as Graphics2D
        // Bar heights and colours, left to right.
        listOf(
            13 to 0x2F80E7,
            7 to 0x35B46A,
            19 to 0xFFB629,
            11 to 0xE06A70
        ).forEachIndexed { index, (height, color) ->
            g.color = Color(color)
            // Bars start at x + 0, 9, 18 and 27; the last ends at 35, matching the icon width. The
            // 19-px bar fills the full height from y.
            g.fillRect(x + index * 9, y + iconHeight - height, 8, height)
        }
        g.dispose()
    }
}
