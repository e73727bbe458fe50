/*
 * Draws a gold crown as a square Swing icon of a chosen size, 18 pixels by default. Every
 * coordinate is a fraction of that size, so the shape scales evenly: at 18, the middle peak sits
 * at about (9, 2.2). The crown body uses a top-to-bottom gradient from light to dark gold. A
 * rounded base band below it uses a left-to-right gradient, bright in the centre.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.geom.GeneralPath
import java.awt.geom.RoundRectangle2D
import javax.swing.Icon

internal class VipCrownIcon(private val dimension: Int = 18) : Icon {
    override fun getIconWidth() = dimension
    override fun getIconHeight() = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        // Drawing happens on a copy of the graphics, so the translate and paint changes do not
        // leak to the caller; the copy is disposed at the end.
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        g.translate(x.toDouble(), y.toDouble())
        val w = dimension.toFloat()
        val h = dimension.toFloat()
        val crown = GeneralPath().apply {
            moveTo(w * 0.13f, h * 0.76f)
            lineTo(w * 0.08f, h * 0.28f)
            lineTo(w * 0.34f, h * 0.49f)
            lineTo(w * 0.50f, h * 0.12f)
            lineTo(w * 0.66f, h * 0.49f)
            lineTo(w * 0.92f, h * 0.28f)
            lineTo(w * 0.87f, h * 0.76f)
            closePath()
        }
        g.paint = LinearGradientPaint(
            0f,
            h * 0.12f,
            0f,
            h * 0.76f,
            floatArrayOf(0f, 0.52f, 1f),
            arrayOf(
                java.awt.Color(0xFFE08A),
                java.awt.Color(0xD6A313),
                java.awt.Color(0x9D6B00)
            )
        )
        g.fill(crown)
        g.paint = LinearGradientPaint(
            w * 0.13f,
            0f,
            w * 0.87f,
            0f,
            floatArrayOf(0f, 0.50f, 1f),
            arrayOf(
                java.awt.Color(0x9D6B00),
                java.awt.Color(0xFFE08A),
                java.awt.Color(0x9D6B00)
            )
        )
        // The band starts at 79% of the height, just under the crown's bottom edge at 76%, and
        // spans the same 13%–87% width as the crown's base.
        g.fill(RoundRectangle2D.Float(w * 0.13f, h * 0.79f, w * 0.74f, h * 0.13f, h * 0.10f, h * 0.10f))
        g.dispose()
    }
}
