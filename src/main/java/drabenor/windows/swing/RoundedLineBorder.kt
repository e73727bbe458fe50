package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.geom.RoundRectangle2D

import javax.swing.border.AbstractBorder

/**
 * Draws a rounded outline of a fixed color, arc and thickness. It reserves the same thickness as
 * insets on every side so content never sits under the line.
 */
internal class RoundedLineBorder(
    private val color: Color,
    private val arc: Int,
    private val thickness: Int
) : AbstractBorder() {
    override fun getBorderInsets(component: Component): Insets =
        Insets(thickness, thickness, thickness, thickness)

    override fun paintBorder(component: Component, graphics: Graphics, x: Int, y: Int, width: Int, height: Int) {
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        g.color = color
        g.stroke = BasicStroke(thickness.toFloat())
        // A stroke is centred on its path, so moving the shape in by half the thickness and
        // shrinking it by the full thickness keeps the line inside the bounds. With thickness 2
        // the path runs 1 pixel in.
        val offset = thickness / 2f
        g.draw(
            RoundRectangle2D.Float(
                x + offset,
                y + offset,
                width.toFloat() - thickness,
                height.toFloat() - thickness,
                arc.toFloat(),
                arc.toFloat()
            )
        )
        g.dispose()
    }
}
