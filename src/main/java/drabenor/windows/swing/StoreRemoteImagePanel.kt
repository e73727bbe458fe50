/*
 * Paints a rounded card that shows an image fetched through the controller, cropped or fitted to
 * the panel, with text overlays on top, or a tinted placeholder glyph when no image is available.
 * The panel keeps no image itself: each paint asks the controller for the primary source and, if
 * that yields nothing, for the fallback source. Each property setter calls repaint, so any change
 * is picked up on the next paint.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.swing.JPanel
import kotlin.math.max
import kotlin.math.min
import drabenor.windows.model.PalCardTextOverlay
import drabenor.windows.state.DesktopController

internal class StoreRemoteImagePanel(
    private val controller: DesktopController,
    private val cacheKey: String,
    sourceUrl: String,
    private val placeholder: Glyph,
    private val accent: Color,
    overlayItems: List<PalCardTextOverlay> = emptyList(),
    private val cornerRadius: Int = 18,
    private val crop: Boolean = true,
    private val maximumEdge: Int = 640,
    fallbackSourceUrl: String = "",
    private val fallbackCacheKey: String = cacheKey,
) : JPanel() {
    /**
     * Only the URL is stored here; the image is looked up again with it on the next paint.
     */
    var sourceUrl: String = sourceUrl
        set(value) {
            field = value
            repaint()
        }

    var fallbackSourceUrl: String = fallbackSourceUrl
        set(value) {
            field = value
            repaint()
        }

    var overlayItems: List<PalCardTextOverlay> = overlayItems
        set(value) {
            field = value
            repaint()
        }

    var mediaKind: String = "image"
        set(value) {
            field = value
            repaint()
        }

    init {
        isOpaque = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    /**
     * Draws in layers: background fill, then either the clipped image with overlays or the
     * placeholder, then a translucent border on top. Hints and clip are set on a copy of the
     * graphics, so they do not leak to later painting.
     */
    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.color = Color(0xE8F1FB)
        g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius)
        // Falls back to the secondary source only when it is set and differs from the primary one.
        val image = controller.remoteImage(cacheKey, sourceUrl, maximumEdge)
            ?: fallbackSourceUrl.takeIf { it.isNotBlank() && it != sourceUrl }
                ?.let { controller.remoteImage(fallbackCacheKey, it) }
        if (image != null) {
            val oldClip = g.clip
            g.clip(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat()))
            drawImage(g, image)
            g.clip = oldClip
            paintOverlays(g)
        } else {
            g.color = Color(accent.red, accent.green, accent.blue, 28)
            g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius)
            // Icon edge is the smaller of width, height and 52, but at least 24: a 100x40 panel
            // gives 40, and a 20x20 panel gives 24.
            val iconSize = min(width, min(height, 52)).coerceAtLeast(24)
            LineIcon(if (mediaKind == "video") Glyph.PLAY else placeholder, accent, iconSize).paintIcon(this, g, (width - iconSize) / 2, (height - iconSize) / 2)
        }
        g.color = Color(accent.red, accent.green, accent.blue, 70)
        g.stroke = BasicStroke(1f)
        g.drawRoundRect(0, 0, (width - 1).coerceAtLeast(0), (height - 1).coerceAtLeast(0), cornerRadius, cornerRadius)
        g.dispose()
        // With isOpaque false the UI delegate does not fill the background, so this call leaves
        // the drawing above intact.
        super.paintComponent(graphics)
    }

    /**
     * Crop takes the larger scale so the image covers the panel and the rounded clip trims the
     * excess; otherwise the smaller scale fits the whole image. For a 200x100 panel and a 400x400
     * image, crop gives 200x200 at (0,-50) and fit gives 100x100 at (50,0).
     */
    private fun drawImage(g: Graphics2D, image: BufferedImage) {
        val scaleX = width.toDouble() / image.width.coerceAtLeast(1)
        val scaleY = height.toDouble() / image.height.coerceAtLeast(1)
        val scale = if (crop) max(scaleX, scaleY) else min(scaleX, scaleY)
        val drawWidth = (image.width * scale).toInt().coerceAtLeast(1)
        val drawHeight = (image.height * scale).toInt().coerceAtLeast(1)
        val drawX = (width - drawWidth) / 2
        val drawY = (height - drawHeight) / 2
        g.drawImage(image, drawX, drawY, drawWidth, drawHeight, null)
    }

    private fun paintOverlays(g: Graphics2D) {
        paintCardTextOverlays(g, overlayItems, width, height)
    }
}
