/*
 * Paints a page background by filling the area with a fallback colour and then drawing an image
 * scaled to cover the area and centred. The image is the caller's personal image, which defaults
 * to DesktopAppearanceSettings, or else bundled artwork loaded once, lazily, from a classpath
 * resource. A missing or unreadable resource yields null.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlin.io.use
import kotlin.math.max

object PalPageBackground {
    const val RESOURCE = "/drabenor_default_page_background.webp"

    private val artwork: BufferedImage? by lazy {
        runCatching {
            PalPageBackground::class.java.getResourceAsStream(RESOURCE)?.use(ImageIO::read)
        }.getOrNull()
    }

    fun paint(
        graphics: Graphics,
        width: Int,
        height: Int,
        fallback: Color,
        personalImage: BufferedImage? = DesktopAppearanceSettings.pageBackgroundImage(),
    ) {
        if (width <= 0 || height <= 0) return
        val g = graphics.create() as Graphics2D
        try {
            g.clipRect(0, 0, width, height)
            g.color = fallback
            g.fillRect(0, 0, width, height)
            // With no image at all, only the colour fill remains; the finally block still disposes
            // the copy.
            val image = personalImage ?: artwork ?: return
            applyQuality(g)
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            // An 800x600 area with a 1600x900 image gives scale max(0.5, 0.667) = 0.667, so the
            // image is drawn about 1067x600 at x = -133, and the clip trims both sides.
            val scale = max(width.toDouble() / image.width, height.toDouble() / image.height)
            AffineTransform.getTranslateInstance(
                (width - image.width * scale) / 2,
                (height - image.height * scale) / 2,
            ).apply {
                scale(scale, scale)
                g.drawImage(image, this, null)
            }
        } finally {
            g.dispose()
        }
    }
}
