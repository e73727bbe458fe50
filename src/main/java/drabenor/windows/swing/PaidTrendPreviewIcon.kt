/*
 * Paints a square or round preview tile for a JSON item at the given size. Each paint picks one
 * content source in order: the bitmap from the image supplier, then the nested preview profile
 * drawn through AvatarIcon, then wrapped text from the preview, summary or title, which round
 * audio items skip. Round tiles then get a play glyph for audio, a gold ring and an optional trend
 * mark on top. The image supplier is called again on every paint.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.image.BufferedImage
import kotlin.math.max
import kotlin.math.min

import javax.swing.Icon

import org.json.JSONObject

class PaidTrendPreviewIcon(
    private val item: JSONObject,
    private val size: Int,
    private val image: () -> BufferedImage?,
    private val round: Boolean = true,
    private val drawMark: Boolean = true,
    /** Off where the icon is only a thumbnail that does not play, so no play glyph is drawn. */
    private val playableMedia: Boolean = true,
) : Icon {
    override fun getIconWidth() = size
    override fun getIconHeight() = size

    override fun paintIcon(c: Component?, graphics: Graphics, x: Int, y: Int) {
        // Works on a copy so the translate, clip, hints and stroke do not reach the caller's
        // graphics; the copy is disposed at the end.
        val g = graphics.create() as Graphics2D
        g.translate(x, y)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        // The clip is set before the background fill, so the fill, image, avatar and text all stay
        // inside the circle.
        if (round) g.clip(Ellipse2D.Double(0.0, 0.0, size.toDouble(), size.toDouble()))
        g.color = PalColors.SURFACE_BLUE
        g.fillRect(0, 0, size, size)
        val source = image()
        val profile = item.optJSONObject("preview")?.optJSONObject("profile")
        if (source != null) {
            // Round icons fill the circle, square ones fit the whole image
            val scale = if (round) max(size.toDouble() / source.width, size.toDouble() / source.height)
            else min(size.toDouble() / source.width, size.toDouble() / source.height)
            // Example: a 100x50 image at size 40 scales by 0.8 when round, giving 80x40 drawn at x
            // = -20 and cropped by the clip; square scales by 0.4, giving 40x20 at y = 10.
            val w = (source.width * scale).toInt()
            val h = (source.height * scale).toInt()
            g.drawImage(source, (size - w) / 2, (size - h) / 2, w, h, null)
        } else if (profile != null) {
            AvatarIcon(profile.optString("displayName"), false, size, null, profile.optJSONObject("avatar")?.optString("key"))
                .paintIcon(c, g, 0, 0)
        } else if (!round || !paidTrendIsAudio(item)) {
            val text = item.optJSONObject("preview")?.optString("text").orEmpty()
                .ifBlank { item.optString("summary").ifBlank { item.optString("title") } }
            g.font = palFont(if (round) 10 else 19)
            g.color = PalColors.INK
            val metrics = g.fontMetrics
            val width = size - (if (round) 20 else 32)
            val lines = mutableListOf<String>()
            var current = ""
            // Wrap words into lines no wider than the available width
            text.take(240).split(Regex("\\s+")).forEach { word ->
                val next = if (current.isEmpty()) word else "$current $word"
                if (current.isNotEmpty() && metrics.stringWidth(next) > width) {
                    lines += current
                    current = word
                } else current = next
            }
            if (current.isNotBlank()) lines += current
            // Lines beyond 3 (round) or 7 (square) are dropped without any ellipsis.
            lines.take(if (round) 3 else 7).forEachIndexed { index, line ->
                // Cut overlong single words down until they fit
                var fit = line
                while (fit.length > 1 && metrics.stringWidth(fit) > width) fit = fit.dropLast(1)
                g.drawString(fit, (size - metrics.stringWidth(fit)) / 2, (if (round) 20 else 54) + index * metrics.height)
            }
        }
        if (round) {
            if (playableMedia && paidTrendIsAudio(item)) {
                // Example: size 40 gives 14, raised to the 20 pixel floor.
                val playSize = (size * 0.37).toInt().coerceAtLeast(20)
                LineIcon(Glyph.PLAY, PalColors.BLUE, playSize, true).paintIcon(c, g, (size - playSize) / 2, (size - playSize) / 2)
            }
            g.color = Color(0xD6A313)
            g.stroke = BasicStroke(3f)
            g.drawOval(2, 2, size - 4, size - 4)
            // Places the 26 pixel mark 8 pixels in from the left and bottom edges.
            if (drawMark) trendsIcon(26).paintIcon(c, g, 8, size - 34)
        }
        g.dispose()
    }
}
