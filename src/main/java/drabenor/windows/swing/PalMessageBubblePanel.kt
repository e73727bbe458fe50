/*
 * Paints a chat-style rounded bubble with a small tail at a bottom corner behind the panel's
 * children, optionally filled with a cover-scaled image under a translucent white wash. The `mine`
 * flag puts the tail on the right with a blue tint; otherwise the tail sits on the left with a
 * white body. The image supplier is read once at construction and again on each refreshMedia call.
 * bubbleShape builds the outline that paintComponent uses for the shadow, the body fill, the image
 * clip, the wash and the border stroke.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import javax.swing.JPanel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

open class PalMessageBubblePanel(
    private val mine: Boolean,
    private val paintBubble: Boolean = true,
    private val backgroundImage: () -> BufferedImage? = { null },
) : JPanel(), MediaRefreshable {
    private var currentBackgroundImage: BufferedImage? = backgroundImage()

    init {
        isOpaque = false
    }

    override fun refreshMedia() {
        val next = backgroundImage()
        // Identity comparison, so a supplier that returns the same image object triggers no
        // repaint.
        if (currentBackgroundImage !== next) {
            currentBackgroundImage = next
            repaint()
        }
    }

    internal fun bubbleShape(targetWidth: Int = width, targetHeight: Int = height): Path2D.Float {
        val w = targetWidth.coerceAtLeast(1).toFloat()
        val h = (targetHeight - 1).coerceAtLeast(1).toFloat()
        // For a 200x41 panel, h is 40, radius is min(11, 100, 20) = 11 and tail is min(9, 40) = 9;
        // a 30px-wide panel gets a tail of 6.
        val radius = min(11f, min(w / 2f, h / 2f))
        val tail = min(9f, w / 5f)
        return Path2D.Float().apply {
            if (mine) {
                // The body ends at w - tail, and the tail curves out to the bottom-right corner
                // (w, h) and then back along the bottom edge.
                val right = w - tail
                moveTo(radius, 0f)
                lineTo(right - radius, 0f)
                quadTo(right, 0f, right, radius)
                lineTo(right, h - tail)
                quadTo(right + tail * 0.18f, h - tail * 0.2f, w, h)
                quadTo(right + tail * 0.2f, h, right - radius, h)
                lineTo(radius, h)
                quadTo(0f, h, 0f, h - radius)
                lineTo(0f, radius)
                quadTo(0f, 0f, radius, 0f)
            } else {
                // Mirror of the branch above: the body starts at x = tail, and the tail point is
                // the bottom-left corner (0, h).
                val left = tail
                moveTo(left + radius, 0f)
                lineTo(w - radius, 0f)
                quadTo(w, 0f, w, radius)
                lineTo(w, h - radius)
                quadTo(w, h, w - radius, h)
                lineTo(left + radius, h)
                quadTo(left - tail * 0.2f, h, 0f, h)
                quadTo(left - tail * 0.18f, h - tail * 0.2f, left, h - tail)
                lineTo(left, radius)
                quadTo(left, 0f, left + radius, 0f)
            }
            closePath()
        }
    }

    override fun paintComponent(graphics: Graphics) {
        if (paintBubble) {
            // Drawing on a copy keeps the quality hints, translation, colour, stroke and clip out
            // of the graphics handed to super.paintComponent.
            val g = graphics.create() as Graphics2D
            applyQuality(g)
            val shape = bubbleShape()
            // Soft drop shadow, offset two pixels down
            g.color = Color(18, 45, 77, 22)
            g.translate(0.0, 2.0)
            g.fill(shape)
            g.translate(0.0, -2.0)
            g.color = if (mine) Color(210, 233, 252, 252) else Color(255, 255, 255, 252)
            g.fill(shape)
            currentBackgroundImage?.let { image ->
                val clip = g.clip
                // Intersecting with the bubble limits the image and wash to the outline; the saved
                // clip is restored afterwards.
                g.clip(shape)
                // Scale the image to cover the whole panel, centred
                val scale = max(width.toDouble() / image.width, height.toDouble() / image.height)
                // A 300x100 panel with a 600x400 image gives scale max(0.5, 0.25) = 0.5, so the
                // image is drawn at 300x200 with x = 0 and y = -50, splitting the overflow evenly.
                val drawWidth = (image.width * scale).roundToInt().coerceAtLeast(width)
                val drawHeight = (image.height * scale).roundToInt().coerceAtLeast(height)
                val x = (width - drawWidth) / 2
                val y = (height - drawHeight) / 2
                g.drawImage(image, x, y, drawWidth, drawHeight, null)
                // The wash is drawn after the image so that it lightens the image; its lower alpha
                // for mine lets more of the image show.
                g.color = Color(255, 255, 255, if (mine) 146 else 166)
                g.fill(shape)
                g.clip = clip
            }
            g.color = if (mine) Color(169, 203, 231, 205) else Color(195, 209, 223, 195)
            g.stroke = BasicStroke(0.9f)
            g.draw(shape)
            g.dispose()
        }
        // Because init sets isOpaque to false, the superclass does not fill the background, so the
        // bubble stays visible.
        super.paintComponent(graphics)
    }
}
