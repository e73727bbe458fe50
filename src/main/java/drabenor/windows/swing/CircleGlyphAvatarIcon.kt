/*
 * An icon that draws a filled circle and centres a white glyph inside it.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.Icon

internal class CircleGlyphAvatarIcon(
    glyph: Glyph,
    private val circleColor: Color,
    private val dimension: Int,
) : Icon {
    /**
     * The glyph is 54% of the diameter, at least 12px; a dimension of 40 gives 21.
     */
    private val symbol = LineIcon(glyph, Color.WHITE, (dimension * 0.54).toInt().coerceAtLeast(12))

    override fun getIconWidth(): Int = dimension
    override fun getIconHeight(): Int = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        g.color = circleColor
        g.fillOval(x, y, dimension, dimension)
        // The copy is disposed first, so the glyph paints on the caller's original Graphics.
        g.dispose()
        symbol.paintIcon(
            component,
            graphics,
            x + (dimension - symbol.iconWidth) / 2,
            y + (dimension - symbol.iconHeight) / 2,
        )
    }
}
