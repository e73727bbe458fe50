/*
 * Paints a captured frame centred in the panel, either filling a centred circle or fitted inside
 * the whole panel.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import javax.swing.JPanel

internal class CapturePreview(private val circular: Boolean) : JPanel() {
    /**
     * Assigning an image does not repaint the panel, so callers must trigger the repaint
     * themselves.
     */
    var image: BufferedImage? = null

    init {
        background = Color(0x111923)
        preferredSize = Dimension(640, 420)
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val photo = image ?: return
        // The hints and the clip go on a copy that is disposed at the end, so they never reach the
        // caller's Graphics.
        val graphics = g.create() as Graphics2D
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        val size = minOf(width, height)
        val clip = if (circular) {
            Rectangle((width - size) / 2, (height - size) / 2, size, size)
        } else {
            Rectangle(0, 0, width, height)
        }
        if (circular) {
            graphics.clip = Ellipse2D.Double(clip.x.toDouble(), clip.y.toDouble(), size.toDouble(), size.toDouble())
        }

        // The circle mode uses the larger ratio so the image covers the square, and the ellipse
        // crops it; the other mode uses the smaller ratio and letterboxes. For a 640×420 panel and
        // a 1280×720 photo, circle mode draws 746×420 at x=-53, and fit mode draws 640×360 at
        // y=30.
        val scale = if (circular) {
            maxOf(clip.width / photo.width.toDouble(), clip.height / photo.height.toDouble())
        } else {
            minOf(clip.width / photo.width.toDouble(), clip.height / photo.height.toDouble())
        }
        val scaledWidth = (photo.width * scale).toInt()
        val scaledHeight = (photo.height * scale).toInt()
        val x = clip.x + (clip.width - scaledWidth) / 2
        val y = clip.y + (clip.height - scaledHeight) / 2
        graphics.drawImage(photo, x, y, scaledWidth, scaledHeight, null)
        graphics.dispose()
    }
}
