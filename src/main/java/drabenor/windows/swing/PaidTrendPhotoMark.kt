package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.font.FontRenderContext
import kotlin.math.ceil
import kotlin.math.max

import javax.swing.Icon

/**
 * A 26 px brand mark followed by optional count text.
 */
private class PaidTrendPhotoMark(private val count: String, private val font: () -> Font) : Icon {
    private val brand = trendsIcon(26)
    /**
     * The same context is used for measuring and drawing, so the reserved width matches the drawn
     * text.
     */
    private val context = FontRenderContext(null, true, true)
    /**
     * 26 px for the mark, plus a 6 px gap and the text width rounded up. An empty count gives 26.
     */
    override fun getIconWidth() =
        26 + if (count.isEmpty()) 0 else 6 + ceil(font().getStringBounds(count, context).width).toInt()
    override fun getIconHeight() = max(26, font().size + 6)
    override fun paintIcon(c: Component?, graphics: Graphics, x: Int, y: Int) {
        // Works on a copy so the translate and hints don't leak to the caller.
        val g = graphics.create() as Graphics2D
        g.translate(x, y)
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        brand.paintIcon(c, g, 0, (iconHeight - 26) / 2)
        if (count.isNotEmpty()) {
            g.font = font()
            val baseline = (iconHeight - g.fontMetrics.height) / 2 + g.fontMetrics.ascent
            val shape = g.font.createGlyphVector(context, count).getOutline(30f, baseline.toFloat())
            // A dark outline under a white fill keeps the count readable on any background.
            g.color = Color(0, 0, 0, 180)
            g.stroke = BasicStroke(2.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(shape)
            g.color = Color.WHITE
            g.fill(shape)
        }
        g.dispose()
    }
}
