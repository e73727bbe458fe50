/*
 * Draws a BufferedImage scaled to fit inside a square of the given side, keeping its aspect ratio
 * and centring it. For example, a 200×100 image at dimension 48 uses scale 0.24, so it is drawn at
 * 48×24 and offset 12px down.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import javax.swing.Icon
import kotlin.math.roundToInt

class BufferedArtworkIcon(private val image: BufferedImage, private val dimension: Int) : Icon {
    override fun getIconWidth(): Int = dimension
    override fun getIconHeight(): Int = dimension

    override fun paintIcon(component: Component?, graphics: Graphics, x: Int, y: Int) {
        val g = graphics.create() as Graphics2D
        applyQuality(g)
        val scale = minOf(dimension.toDouble() / image.width, dimension.toDouble() / image.height)
        // Each side is kept at least 1px so that very thin images still draw.
        val drawWidth = (image.width * scale).roundToInt().coerceAtLeast(1)
        val drawHeight = (image.height * scale).roundToInt().coerceAtLeast(1)
        g.drawImage(image, x + (dimension - drawWidth) / 2, y + (dimension - drawHeight) / 2, drawWidth, drawHeight, null)
        g.dispose()
    }
}
