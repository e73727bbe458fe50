/*
 * Places visible child components in a four-column grid of 4:3 cards with 4-pixel gaps, taking
 * card width from the parent's width. The preferred size mirrors that layout, so a scroll pane
 * tracks its width and scrolls it vertically.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.Scrollable

internal class StoryGalleryGrid : JPanel(null), Scrollable {
    private fun cardWidth(): Int {
        val parentWidth = parent?.width?.takeIf { it > 0 }
        val fallback = width.takeIf { it > 0 } ?: 760
        // Before the first layout it falls back to its own width, then 760. Three 4-pixel gaps
        // take 12, so 760 gives (760 - 12) / 4 = 187.
        return (((parentWidth ?: fallback) - 12) / 4).coerceAtLeast(1)
    }

    override fun getPreferredSize(): Dimension {
        val width = cardWidth()
        val visibleCount = components.count { it.isVisible }
        // Rounds up, so five visible cards need two rows.
        val rows = (visibleCount + 3) / 4
        val height = rows * ((width * 3 / 4) + 4)
        return Dimension(width * 4 + 12, height)
    }

    override fun doLayout() {
        val width = cardWidth()
        val height = width * 3 / 4
        // Hidden components keep their old bounds and leave no hole in the grid order.
        components.filter { it.isVisible }.forEachIndexed { index, component ->
            component.setBounds(
                (index % 4) * (width + 4),
                (index / 4) * (height + 4),
                width,
                height,
            )
        }
    }

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    override fun getScrollableTracksViewportWidth(): Boolean = true

    override fun getScrollableTracksViewportHeight(): Boolean = false

    override fun getScrollableUnitIncrement(visibleRect: Rectangle?, orientation: Int, direction: Int): Int = 24

    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int): Int =
        (visibleRect.height - 24).coerceAtLeast(24)
}
