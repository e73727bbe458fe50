package drabenor.windows.swing

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JPanel

private class RoundedSurfacePanel(
    private val fill: Color,
    private val radius: Int
) : JPanel() {
    init {
        // Non-opaque, so super paints no rectangular background over the rounded corners.
        isOpaque = false
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = fill
        g.fillRoundRect(0, 0, width, height, radius, radius)
        g.dispose()
        // Children and the inherited painting come after the rounded fill.
        super.paintComponent(graphics)
    }
}
