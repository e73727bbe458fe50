/*
 * Extends JLabel so its insets grow by however far the drawn glyphs reach past the font's ascent,
 * descent and advance width. TextLayout measures that overhang, and the result is cached against
 * the text, font and render context, so it is recomputed only when one of them changes.
 */
package drabenor.windows.swing

import java.awt.Font
import java.awt.Insets
import java.awt.font.FontRenderContext
import java.awt.font.TextLayout
import javax.swing.JLabel
import kotlin.math.ceil

internal open class InkSafeLabel(text: String = "") : JLabel(text) {
    private var measuredText:String?=null
    private var measuredFont:Font?=null
    private var measuredContext:FontRenderContext?=null
    private var inkInsets=Insets(0,0,0,0)

    /**
     * Routes the no-argument form through the override so both forms return the widened insets.
     */
    override fun getInsets(): Insets = getInsets(Insets(0, 0, 0, 0))

    // Widens the insets by how far the glyph ink overhangs the font metrics, so it is not clipped.
    override fun getInsets(target: Insets?): Insets {
        val reusable = target ?: Insets(0, 0, 0, 0)
        val base=super.getInsets(reusable)
        val value=getText()?.takeIf(String::isNotEmpty) ?: return base
        val current=getFont() ?: return base
        // Labels with the html client property keep the plain insets and skip measurement.
        if (getClientProperty("html")!=null) return base
        val metrics=getFontMetrics(current)
        val context=metrics.fontRenderContext
        if (measuredText!=value || measuredFont!=current ||
            measuredContext!=context){val bounds=TextLayout(value,current,context).getBounds()
            inkInsets=Insets(
                ceil((-bounds.minY-metrics.ascent).coerceAtLeast(0.0))
                    .toInt(),
                ceil((-bounds.minX).coerceAtLeast(0.0)).toInt()+1,
                ceil((bounds.maxY-metrics.descent).coerceAtLeast(0.0))
                    .toInt(),
                ceil((bounds.maxX-metrics.stringWidth(value))
                    .coerceAtLeast(0.0)).toInt()+1
            )
            measuredText=value
            measuredFont=current
            measuredContext=context
        }
        // Adds to the Insets from super, which is the caller's target when one is given, so that
        // object is changed in place.
        base.top+=inkInsets.top
        base.left+=inkInsets.left
        base.bottom+=inkInsets.bottom
        base.right+=inkInsets.right
        return base
    }
}
