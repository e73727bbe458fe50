/*
 * Hands mouse-wheel scrolling to an enclosing scroll pane once this pane cannot scroll any further
 * in the wheel's direction. Each wheel event is checked against the chosen scroll bar. When that
 * bar is at its limit, the event is rebuilt for the nearest outer JScrollPane and dispatched
 * there; otherwise the default scrolling runs.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.event.MouseWheelEvent
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/** Scroll pane that delegates overscroll to its parent instead of stopping at its own bounds. */
internal class NestedScrollPane(component: java.awt.Component) : JScrollPane(component) {
    override fun processMouseWheelEvent(event: MouseWheelEvent) {
        if (!event.isConsumed && isWheelScrollingEnabled && event.preciseWheelRotation != 0.0) {
            // Shift, or a hidden vertical bar, selects the horizontal bar.
            val scrollBar = if (!event.isShiftDown && verticalScrollBar.isVisible) {
                verticalScrollBar
            } else {
                horizontalScrollBar
            }
            // Negative rotation moves up or left. With a maximum of 1000 and 200 visible, a value
            // of 800 is already at the end.
            val canScroll = scrollBar.isVisible && if (event.preciseWheelRotation < 0) {
                scrollBar.value > scrollBar.minimum
            } else {
                scrollBar.value < scrollBar.maximum - scrollBar.visibleAmount
            }
            if (!canScroll) {
                val parent = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, this) as? JScrollPane
                if (parent != null) {
                    // Coordinates are converted into the parent's space because the event now
                    // targets the parent; screen coordinates stay the same.
                    val point = SwingUtilities.convertPoint(this, event.point, parent)
                    val redirected = MouseWheelEvent(
                        parent,
                        event.id,
                        event.`when`,
                        event.modifiersEx,
                        point.x,
                        point.y,
                        event.xOnScreen,
                        event.yOnScreen,
                        event.clickCount,
                        event.isPopupTrigger,
                        event.scrollType,
                        event.scrollAmount,
                        event.wheelRotation,
                        event.preciseWheelRotation
                    )
                    parent.dispatchEvent(redirected)
                    // The original event takes on the parent's consumption, and the return skips
                    // this pane's own scrolling.
                    if (redirected.isConsumed) event.consume()
                    return
                }
            }
        }
        // Reached when the event is ignored, the bar can still move, or there is no outer scroll
        // pane.
        super.processMouseWheelEvent(event)
    }
}
