/*
 * Transparent vertical box panel meant for a scroll pane: children stack top to bottom, each set
 * to left alignment, and the panel follows the viewport width while scrolling only vertically.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.Scrollable
import kotlin.ranges.coerceAtLeast

/**
 * Колонка с вертикальной прокруткой, растягивающая карточки по ширине окна.
 */
open class ScrollableColumn : JPanel(), Scrollable {
    init {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.PAGE_AXIS)
        alignmentX = LEFT_ALIGNMENT
    }

    override fun addImpl(component: Component, constraints: Any?, index: Int) {
        (component as? JComponent)?.alignmentX = LEFT_ALIGNMENT
        super.addImpl(component, constraints, index)
    }

    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    override fun getScrollableTracksViewportWidth(): Boolean = true

    override fun getScrollableTracksViewportHeight(): Boolean = false

    override fun getScrollableUnitIncrement(
        visibleRect: Rectangle,
        orientation: Int,
        direction: Int,
    ): Int = 22

    override fun getScrollableBlockIncrement(
        visibleRect: Rectangle,
        orientation: Int,
        direction: Int,
    ): Int = (visibleRect.height - 30).coerceAtLeast(22)
}
