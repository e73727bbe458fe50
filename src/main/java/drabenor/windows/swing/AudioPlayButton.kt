/*
 * Draws a fixed 44-pixel round play/pause button itself rather than through the look-and-feel. The
 * constructor turns off the standard content, border and focus painting and forwards every action
 * event to the supplied callback. paintComponent fills a gradient circle whose end colour darkens
 * on rollover and press. It then draws either two pause bars or a play triangle, depending on
 * showingPause. Callers toggle showingPause, and its setter repaints so the glyph changes at once.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D

import javax.swing.JButton

class AudioPlayButton(onClick: () -> Unit) : JButton() {
    var showingPause = false
        set(value) {
            field = value
            repaint()
        }

    init {
        preferredSize = Dimension(44, 44)
        minimumSize = preferredSize
        maximumSize = preferredSize
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isRolloverEnabled = true
        margin = Insets(0, 0, 0, 0)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addActionListener { onClick() }
    }

    override fun paintComponent(graphics: Graphics) {
        // Paints on a copy so the antialiasing hint does not leak into the caller's Graphics; the
        // copy is disposed at the end.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        // Leaves a one-pixel margin around the circle and never goes below one pixel; for a 44x44
        // button, size is 42 and x = y = 1.
        val size = (minOf(width, height) - 2).coerceAtLeast(1)
        val x = (width - size) / 2
        val y = (height - size) / 2
        val base = when {
            model.isPressed -> Color(11, 84, 184)
            model.isRollover -> Color(18, 100, 216)
            else -> Color(25, 112, 230)
        }

        g.paint = GradientPaint(
            0f,
            0f,
            Color(43, 139, 240),
            width.toFloat(),
            height.toFloat(),
            base
        )
        g.fillOval(x, y, size, size)

        g.color = if (isEnabled) Color.WHITE else Color(231, 240, 252)
        val cx = x + size / 2.0
        val cy = y + size / 2.0
        if (showingPause) {
            val barW = 3.5
            val barH = 16.0
            val gap = 5.0
            // The left bar spans cx-5 to cx-1.5 and the right bar spans cx+1.5 to cx+5, so the
            // pair sits symmetrically about the centre with a 3-pixel gap.
            g.fill(RoundRectangle2D.Double(cx - gap, cy - barH / 2, barW, barH, 2.0, 2.0))
            g.fill(RoundRectangle2D.Double(cx + 1.5, cy - barH / 2, barW, barH, 2.0, 2.0))
        } else {
            val d = 7.0
            // Shifted right so the triangle looks centred in the circle
            val triangleCenterX = cx + 1.2
            val path = Path2D.Double()
            // The triangle's vertices are 5 left and 8 above, 7 right at centre height, and 5 left
            // and 8 below, all measured from the shifted centre.
            path.moveTo(triangleCenterX - 5.0, cy - 8.0)
            path.lineTo(triangleCenterX + d, cy)
            path.lineTo(triangleCenterX - 5.0, cy + 8.0)
            path.closePath()
            g.fill(path)
        }

        g.dispose()
    }
}
