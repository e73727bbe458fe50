/*
 * Draws one rounded bar per item, splitting the width evenly with 4-pixel gaps. Each bar is a
 * faint track with a white fill whose fraction storySegmentProgress gives from the index, current
 * and progress. The fields have plain setters, so callers must repaint after changing them.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import kotlin.math.max
import drabenor.windows.model.storySegmentProgress

/** Segmented progress strip, one segment per story item. */
internal class StoryProgressStrip : JComponent() {
    var count: Int = 1
    var current: Int = 0
    var progress: Float = 0f

    init {
        name = "storyProgress"
        preferredSize = Dimension(200, 9)
        isOpaque = false
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val gap = 4
        // For 3 items in 200 pixels each segment is (200 - 8) / 3 = 64 wide, placed at x 0, 68 and
        // 136. A count of 0 draws nothing.
        val segmentWidth = (width - gap * (count - 1)).toFloat() / max(count, 1)
        repeat(count) { index ->
            val x = (index * (segmentWidth + gap)).toInt()
            val w = segmentWidth.toInt().coerceAtLeast(1)
            g.color = Color(255, 255, 255, 80)
            g.fillRoundRect(x, 2, w, 3, 3, 3)
            g.color = Color.WHITE
            g.fillRoundRect(x, 2, (w * storySegmentProgress(index, current, progress)).toInt(), 3, 3, 3)
        }
        g.dispose()
    }
}
