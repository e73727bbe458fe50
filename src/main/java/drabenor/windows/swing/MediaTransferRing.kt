package drabenor.windows.swing

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JComponent
import drabenor.windows.model.PalAttachmentTransfer

class MediaTransferRing(
    private val progress: () -> PalAttachmentTransfer?,
) : JComponent() {
    /**
     * Repaints every 100 ms to animate the spinner; it runs only while the component is displayed.
     */
    private val timer = javax.swing.Timer(100) { repaint() }
    init { name = "mediaDownloadProgress"; preferredSize = Dimension(44, 44); isOpaque = false }
    override fun addNotify() { super.addNotify(); timer.start() }
    override fun removeNotify() { timer.stop(); super.removeNotify() }
    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        val size = 28
        val x = (width - size) / 2
        val y = (height - size) / 2
        // One full turn every 1.44 seconds.
        val angle = ((System.currentTimeMillis() / 4) % 360).toInt()
        paintMediaTransferRing(g, x, y, size, progress()?.fraction, angle)
        g.dispose()
    }
}
