/*
 * Paints a classpath image scaled into a square of the given side. With crop it fills the square
 * and clips to a circle, and otherwise it fits inside the square. Decoded images are kept in one
 * companion map shared by all instances and keyed by resource name. Access is synchronized so
 * icons built on different threads share one decode.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage

import javax.imageio.ImageIO
import javax.swing.Icon

import kotlin.math.max
import kotlin.math.min

class ResourceImageIcon(
    private val resourceName: String,
    private val dimension: Int,
    private val crop: Boolean = false
) : Icon {
    private val source = synchronized(RESOURCE_IMAGES) {
        RESOURCE_IMAGES.getOrPut(resourceName) {
            // getResourceAsStream gives null for a missing resource and ImageIO.read gives null
            // for an unreadable one. getOrPut treats a stored null as absent, so such names are
            // looked up again on each construction.
            Thread.currentThread().contextClassLoader.getResourceAsStream(resourceName)?.use {
                ImageIO.read(it)
            }
        }
    }

    override fun getIconWidth(): Int = dimension

    override fun getIconHeight(): Int = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        // Without an image nothing is painted, but the icon still reports its full size.
        val image = source ?: return
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        // For a 200x100 image and side 30, crop uses max(0.15, 0.3) = 0.3 and draws 60x30 shifted
        // 15 pixels left. Fit uses 0.15 and draws 30x15 shifted 7 pixels down.
        val scale =
            if (crop) max(dimension.toDouble() / image.width, dimension.toDouble() / image.height)
            else min(dimension.toDouble() / image.width, dimension.toDouble() / image.height)
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        if (crop) g.clip(Ellipse2D.Double(x.toDouble(), y.toDouble(), dimension.toDouble(), dimension.toDouble()))
        g.drawImage(image, x + (dimension - w) / 2, y + (dimension - h) / 2, w, h, null)
        g.dispose()
    }

    private companion object {
        val RESOURCE_IMAGES = mutableMapOf<String, BufferedImage?>()
    }
}
