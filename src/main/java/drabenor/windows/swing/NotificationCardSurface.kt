/*
 * A panel that paints its own card background: a soft bluish halo, a white rounded body, a faint
 * blue wash from the top-left, and a thin outline. Child components are laid out by BorderLayout
 * on top of this background. Painting works on a copy of the Graphics so the antialiasing hint
 * does not leak, and the copy is disposed in finally.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.JPanel

private const val NOTIFICATION_LEFT_PADDING = 6

private const val NOTIFICATION_BOTTOM_PADDING = 13

private const val NOTIFICATION_SOFTNESS_STEPS = 5

internal class NotificationCardSurface : JPanel(BorderLayout(0, 10)) {
    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            // Five nearly transparent rectangles (alpha 4 each), each grown by step pixels per
            // side. The area near the card is covered by all five layers while the outer rim gets
            // only one, which makes the halo fade outward. At step 5 the rectangle starts at x=1
            // and is width-2 wide.
            for (step in NOTIFICATION_SOFTNESS_STEPS downTo 1) {
                g.color = Color(23, 60, 120, 4)
                g.fill(
                    RoundRectangle2D.Float(
                        NOTIFICATION_LEFT_PADDING - step.toFloat(),
                        7f - step,
                        width - 12f + step * 2,
                        height - 14f + step * 2,
                        26f,
                        26f,
                    ),
                )
            }
            // The card is inset 6 pixels on the left and right and starts 5 pixels from the top.
            // Subtracting 13 from the height leaves an 8-pixel bottom margin where the halo shows
            // below it.
            val shape = RoundRectangle2D.Float(
                NOTIFICATION_LEFT_PADDING.toFloat(),
                5f,
                width - 12f,
                height - NOTIFICATION_BOTTOM_PADDING.toFloat(),
                24f,
                24f,
            )
            // An opaque white fill comes first so the translucent gradient and the halo behind it
            // do not mix into the card body.
            g.color = Color.WHITE
            g.fill(shape)
            // The gradient runs from (0,5) to (180,70), going from light blue at alpha 135 to
            // fully transparent. Beyond that line it stays transparent, so only the top-left
            // corner is tinted.
            g.paint = GradientPaint(0f, 5f, Color(232, 244, 255, 135), 180f, 70f, Color(255, 255, 255, 0))
            g.fill(shape)
            g.color = Color(0xD8E6F5)
            g.draw(shape)
        } finally {
            g.dispose()
        }
    }
}
