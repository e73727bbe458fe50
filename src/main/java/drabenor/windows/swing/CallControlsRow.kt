/*
 * Gives a centred FlowLayout row of call buttons a preferred height that follows how FlowLayout
 * will wrap them, so parents reserve enough vertical space.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JPanel
import kotlin.math.max

internal class CallControlsRow : JPanel(FlowLayout(FlowLayout.CENTER, 10, 6)) {
    // Estimates the height needed when the visible children wrap into rows at the available width.
    override fun getPreferredSize(): Dimension {
        // Uses 600 until the parent has been laid out with a real width.
        val availableWidth = parent?.width?.takeIf { it > 0 } ?: 600
        var rowWidth = 0
        var rowHeight = 0
        var height = 6 + 6
        for (visible in components.filter { it.isVisible }) {
            val preferred = visible.preferredSize
            // Wraps when the next component plus its 10px gap would exceed the width less 20px of
            // margin. At width 300, three 120px buttons give 130, then 260, then 390 > 280, so the
            // third starts a second row.
            if (rowWidth > 0 && rowWidth + preferred.width + 10 > availableWidth - 20) {
                height += rowHeight + 6
                rowWidth = 0
                rowHeight = 0
            }
            rowWidth += preferred.width + 10
            rowHeight = max(rowHeight, preferred.height)
        }
        height += rowHeight
        return Dimension(availableWidth, height)
    }

    /**
     * Capping the height at the preferred height stops a vertical box layout from stretching the
     * row taller than its content.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
}
