/*
 * A transparent row panel that, when built as selected, paints a translucent rounded highlight and
 * a thin accent bar beneath its children. Unless sizes were set explicitly, its height is pinned
 * to the preferred height, while its width may shrink to zero or stretch without bound.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import javax.swing.JPanel

internal class MessageSelectionRow(
    private val selected: Boolean
) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
    }

    override fun getMinimumSize(): Dimension {
        if (isMinimumSizeSet) return super.getMinimumSize()
        return Dimension(0, preferredSize.height)
    }

    override fun getMaximumSize(): Dimension {
        if (isMaximumSizeSet) return super.getMaximumSize()
        return Dimension(Int.MAX_VALUE, preferredSize.height)
    }

    override fun paintComponent(graphics: Graphics) {
        if (selected) {
            // Painting on a copy keeps the rendering hints and colors from carrying over into
            // later painting.
            val g = graphics.create() as Graphics2D
            applyQuality(g)
            g.color = Color(251, 239, 200, 190)
            g.fillRoundRect(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1), 18, 18)
            g.color = Color(188, 145, 55)
            // The bar is inset 7 px at the top and bottom. On rows shorter than 18 px it keeps a
            // height of 4 px.
            g.fillRoundRect(1, 7, 4, (height - 14).coerceAtLeast(4), 4, 4)
            g.dispose()
        }
        super.paintComponent(graphics)
    }
}
