package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JPanel

/** Legibility backdrop shared by the media caption and viewer composer. */
internal class StoryMediaFooter(layout: BorderLayout) : JPanel(layout) {
    override fun paintComponent(graphics: Graphics) {
        // Drawing on a copy keeps the gradient paint off the Graphics passed in.
        val g = graphics.create() as Graphics2D
        // Fade from transparent at the top to dark at the bottom.
        g.paint = GradientPaint(
            0f, 0f, Color(0, 0, 0, 0),
            0f, height.toFloat(), Color(0, 0, 0, 205),
        )
        // Filled first, so the caption and controls drawn over it stay readable.
        g.fillRect(0, 0, width, height)
        g.dispose()
        super.paintComponent(graphics)
    }
}
