/*
 * Paints an optional image scaled to fit inside the panel with its aspect ratio kept, centered
 * over a dark opaque background. updateImage swaps the image and schedules a repaint, and with no
 * image only the background is painted.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import javax.swing.JPanel
import kotlin.math.roundToInt

class FitImagePanel(private var image: BufferedImage?) : JPanel() {
    init {
        isOpaque = true
        background = Color(0x111722)
        isDoubleBuffered = true
    }

    fun updateImage(value: BufferedImage) {
        image = value
        repaint()
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        val source = image ?: return
        // The smaller ratio makes the whole image fit and also enlarges small images; e.g. a
        // 400x300 panel with an 800x400 image gives min(0.5, 0.75) = 0.5, drawn 400x200 at (0,
        // 50).
        val scale = minOf(width.toDouble() / source.width, height.toDouble() / source.height)
        // A floor of 1 keeps the drawn size positive when the panel is zero-sized.
        val drawWidth = (source.width * scale).roundToInt().coerceAtLeast(1)
        val drawHeight = (source.height * scale).roundToInt().coerceAtLeast(1)
        // Drawing through a copy keeps whatever applyMediaQuality changes off the caller's
        // Graphics, and the copy is disposed afterwards.
        val g = graphics.create() as Graphics2D
        applyMediaQuality(g)
        g.drawImage(
            source,
            (width - drawWidth) / 2,
            (height - drawHeight) / 2,
            drawWidth,
            drawHeight,
            null
        )
        g.dispose()
    }
}
