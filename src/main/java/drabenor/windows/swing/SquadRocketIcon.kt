/*
 * Paints a square rocket icon by drawing a flame image beneath a body image, pulsing the flame's
 * height over time unless the desktop reports animations off.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Toolkit
import javax.swing.Icon
import kotlin.math.sin

class SquadRocketIcon(private val size: Int) : Icon {
    override fun getIconWidth(): Int = size
    override fun getIconHeight(): Int = size

    override fun paintIcon(c: Component?, graphics: Graphics, x: Int, y: Int) {
        // Drawing on a copy keeps the rendering hint off the caller's Graphics; the copy is
        // disposed at the end.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // Only an explicit false stops the animation; a missing property (null) still animates.
        val animate = Toolkit.getDefaultToolkit().getDesktopProperty("win.animations") != false
        // The scale swings between 0.72 and 1.0 about every 1.13 s; for example, size 32 at scale
        // 0.72 gives a 23-pixel flame drawn from y+9.
        val flameScale = if (animate) 0.86 + 0.14 * sin(System.nanoTime() / 180_000_000.0) else 1.0
        // The flame stays anchored at the bottom edge while its height pulses.
        val flameHeight = (size * flameScale).toInt()
        g.drawImage(
            SquadArtwork.image("rocket-flame"),
            x,
            y + size - flameHeight,
            size,
            flameHeight,
            null)
        // The body is drawn second so that it covers the flame where they overlap.
        g.drawImage(SquadArtwork.image("rocket-body"), x, y, size, size, null)
        g.dispose()
    }
}
