/*
 * Acts as scrollable content whose width follows the viewport and whose height follows its
 * preferred size, so only vertical scrolling occurs.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.Scrollable
import javax.swing.SwingConstants

internal class StorefrontScrollablePanel : JPanel(), Scrollable {
    override fun getPreferredScrollableViewportSize(): Dimension {
        return preferredSize
    }

    override fun getScrollableUnitIncrement(
        visibleRect: Rectangle,
        orientation: Int,
        direction: Int
    ): Int {
        return 24
    }

    override fun getScrollableBlockIncrement(
        visibleRect: Rectangle,
        orientation: Int,
        direction: Int
    ): Int {
        // A page step is the visible extent minus 40 but at least 40: 500 pixels high scrolls by
        // 460.
        return if (orientation == SwingConstants.VERTICAL) (visibleRect.height - 40).coerceAtLeast(40) else (visibleRect.width - 40).coerceAtLeast(40)
    }

    override fun getScrollableTracksViewportWidth(): Boolean {
        return true
    }

    override fun getScrollableTracksViewportHeight(): Boolean {
        return false
    }
}
