package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout

import javax.swing.JPanel

private class ProfileBadgeRow : JPanel(FlowLayout(FlowLayout.CENTER, 5, 0)) {
    /**
     * Wraps visible badges into rows within the parent width minus 10, using 300 before layout.
     * For example, 120-wide badges in 300 give two per row.
     */
    override fun getPreferredSize(): Dimension {
        val availableWidth = parent?.width?.takeIf { it > 0 } ?: 300
        var width = 0
        var height = 0
        var rowsHeight = 0
        components.filter(Component::isVisible).forEach { child ->
            val preferred = child.preferredSize
            val gap = 5
            if (width > 0 && width + preferred.width + gap > availableWidth - 10) {
                rowsHeight += height + gap
                width = 0
                height = 0
            }
            width += preferred.width + gap
            height = maxOf(height, preferred.height)
        }
        return Dimension(availableWidth, rowsHeight + height)
    }

    /**
     * Pinning height to the preferred height lets stretching layouts widen the row but never
     * heighten it.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
}
