/*
 * Shows a preview image scaled to fit and centered on black, with card text overlays drawn over
 * it. The image and the overlay list come from shared Ref holders on every paint, so their owners
 * can swap contents and repaint without replacing the panel. mediaBounds gives the fitted area and
 * paintComponent translates into it.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.image.BufferedImage

import javax.swing.JPanel

import kotlin.jvm.internal.Ref

import org.json.JSONObject

import drabenor.windows.data.parseCardTextOverlay

internal class CardTextOverlayPreviewPanel(
    private val previewImage: Ref.ObjectRef<BufferedImage?>,
    private val values: Ref.ObjectRef<List<JSONObject>>,
) : JPanel() {

    init {
        background = Color.BLACK
        preferredSize = Dimension(600, 280)
        // The maximum height stops stretching layouts from making the preview taller than 280.
        maximumSize = Dimension(Int.MAX_VALUE, 280)
    }

    /**
     * The smaller ratio fits the whole image. A 1920x1080 image in 600x280 gives 497x280 at x 51,
     * y 0; with no image, the area is the whole panel.
     */
    fun mediaBounds(): Rectangle {
        val image = previewImage.element
        if (image == null) return Rectangle(0, 0, width, height)

        val ratio = minOf(
            width.toDouble() / image.width,
            height.toDouble() / image.height,
        )

        val w = (image.width * ratio).toInt()
        val h = (image.height * ratio).toInt()

        return Rectangle((width - w) / 2, (height - h) / 2, w, h)
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // With no image, only the black background shows and no overlays are drawn.
        val image = previewImage.element ?: return
        val bounds = mediaBounds()
        val g = graphics.create() as Graphics2D
        configureQuality(g)
        // Вставки рисуются в координатах letterbox-области изображения.
        g.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null)
        g.translate(bounds.x, bounds.y)
        // Overlays are parsed from JSON again on each paint and are sized to the image area.
        paintCardTextOverlays(g, values.element.map(::parseCardTextOverlay), bounds.width, bounds.height)
        g.dispose()
    }
}
