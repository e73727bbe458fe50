/*
 * Paints a round badge: a mostly opaque white disc with a 1.5 px deep-blue ring, with the avatar
 * icon drawn over it at a 3 px inset.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

internal class HeaderProfileIcon(
    private val avatar: Icon,
    private val dimension: Int
) : Icon {
    override fun getIconWidth() = dimension
    override fun getIconHeight() = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        val g = graphics.create() as Graphics2D
        configureQuality(g)
        g.color = Color(255, 255, 255, 235)
        g.fillOval(x, y, dimension - 1, dimension - 1)
        g.color = PalColors.DEEP_BLUE
        g.stroke = BasicStroke(1.5f)
        g.drawOval(x + 1, y + 1, dimension - 3, dimension - 3)
        g.dispose()
        // Draws the avatar on the original Graphics after the copy is disposed, so the copy's
        // color and stroke do not apply to it.
        avatar.paintIcon(component, graphics, x + 3, y + 3)
    }
}
