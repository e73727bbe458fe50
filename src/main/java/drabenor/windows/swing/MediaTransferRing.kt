/*
 * Draws a transfer progress ring. The component repaints every 100 ms only while it is in a
 * hierarchy, and on each paint it reads the progress supplier and passes the fraction to the
 * shared painter. A null fraction draws a spinning arc instead of a proportional one.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import drabenor.windows.model.PalAttachmentTransfer
import java.awt.BasicStroke
import java.awt.Color

class MediaTransferRing(
    private val progress: () -> PalAttachmentTransfer?,
) : JComponent() {
    private val timer = javax.swing.Timer(100) { repaint() }
    init { name = "mediaDownloadProgress"; preferredSize = Dimension(44, 44); isOpaque = false }
    override fun addNotify() { super.addNotify(); timer.start() }
    override fun removeNotify() { timer.stop(); super.removeNotify() }
    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        // The 28 px ring is centered, which leaves room for the 4 px backdrop halo inside the 44
        // px preferred size.
        val size = 28
        val x = (width - size) / 2
        val y = (height - size) / 2
        // The angle advances one degree every 4 ms, so a full turn takes 1.44 s.
        val angle = ((System.currentTimeMillis() / 4) % 360).toInt()
        paintMediaTransferRing(g, x, y, size, progress()?.fraction, angle)
        g.dispose()
    }
}

fun paintMediaTransferRing(
    g: Graphics2D,
    x: Int,
    y: Int,
    diameter: Int,
    fraction: Float?,
    angle: Int,
    upload: Boolean = false,
) {
    applyMediaQuality(g)
    g.color = Color(0, 0, 0, 120)
    g.fillOval(x - 4, y - 4, diameter + 8, diameter + 8)
    g.stroke = BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    g.color = Color(255, 255, 255, 65)
    g.drawOval(x, y, diameter, diameter)
    g.color = Color.WHITE
    // A known fraction sweeps clockwise from the top; for example, 0.25 gives an extent of -90.
    // With no fraction, a fixed 95-degree arc starts at the moving angle.
    g.drawArc(x, y, diameter, diameter, if (fraction == null) angle else 90, if (fraction == null) -95 else -(fraction.coerceIn(0f, 1f) * 360).toInt())
    val cx = x + diameter / 2
    val cy = y + diameter / 2
    g.stroke = BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    // Стрелка смотрит вверх при выгрузке и вниз при загрузке.
    val d = if (upload) -1 else 1
    g.drawLine(cx, cy - 6 * d, cx, cy + 5 * d)
    g.drawLine(cx - 4, cy + d, cx, cy + 5 * d)
    g.drawLine(cx, cy + 5 * d, cx + 4, cy + d)
}
