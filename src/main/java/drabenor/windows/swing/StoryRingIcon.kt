/*
 * Wraps another icon in a ring of the given color, drawn either as one circle or as segmentCount
 * arcs separated by gaps, then centers the content icon on top. The stroke is inset by half its
 * width so the ring stays inside the dimension square.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import javax.swing.Icon
import kotlin.math.min

internal class StoryRingIcon(
    private val content: Icon,
    private val ringColor: Color,
    private val dimension: Int = 52,
    private val ringWidth: Float = 3f,
    private val segmentCount: Int = 1,
) : Icon {
    override fun getIconWidth(): Int = dimension

    override fun getIconHeight(): Int = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        val inset = ringWidth / 2f
        g.color = ringColor
        // Counts below one draw a single full circle.
        val count = segmentCount.coerceAtLeast(1)
        g.stroke = BasicStroke(ringWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        if (count == 1) {
            g.draw(Ellipse2D.Float(
                x + inset,
                y + inset,
                dimension - ringWidth,
                dimension - ringWidth,
            ))
        } else {
            // Arcs start at twelve o'clock and run clockwise because of the negative extent. With
            // 4 segments, step is 90 and gap is min(12, 30) = 12, so each arc spans 78 degrees.
            val step = 360f / count
            val gap = min(12f, step / 3f)
            repeat(count) { index ->
                g.draw(
                    Arc2D.Float(
                        x + inset,
                        y + inset,
                        dimension - ringWidth,
                        dimension - ringWidth,
                        90f - index * step - gap / 2f,
                        -(step - gap),
                        Arc2D.OPEN,
                    )
                )
            }
        }
        // The content paints on the original graphics after the ring, so it covers any overlap.
        g.dispose()
        content.paintIcon(
            component,
            graphics,
            x + (dimension - content.iconWidth) / 2,
            y + (dimension - content.iconHeight) / 2,
        )
    }
}
