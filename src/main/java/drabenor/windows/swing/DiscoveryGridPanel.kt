/*
 * Lays out cards three per row in a vertically scrolling column, followed by one full-width
 * footer. `render` rebuilds all rows from scratch. `sizeRows` gives each row a height derived from
 * the viewport width. It runs after every render, on every viewport resize and on every
 * `doLayout`, so rows follow the visible width.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

/**
 * A discovery viewport with a stable three-column grid.
 */
class DiscoveryGridPanel : JPanel(BorderLayout()) {
    private val body = ScrollableColumn().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    private val scroll = scrollPane(body).apply {
        border = null
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = 32
    }
    /**
     * Holds only the card rows, not the gaps or the footer, so `sizeRows` resizes just the grid.
     */
    private val rows = ArrayList<JPanel>()

    init {
        background = PalColors.SURFACE
        name = "discoveryGrid"
        add(scroll)
        scroll.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) = sizeRows()
        })
    }

    override fun doLayout() {
        super.doLayout()
        sizeRows()
    }

    fun render(cards: List<JComponent>, footer: JComponent) {
        rows.clear()
        body.removeAll()
        // Seven cards, for example, become rows of 3, 3 and 1. The short row is padded with
        // transparent fillers so its cards keep one-third width.
        cards.chunked(3).forEachIndexed { index, rowCards ->
            if (index > 0) body.add(vGap(2))
            val row = JPanel(GridLayout(1, 3, 2, 0)).apply {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
            }
            rowCards.forEach(row::add)
            repeat(3 - rowCards.size) { row.add(JPanel().apply { isOpaque = false }) }
            rows += row
            body.add(row)
        }
        // The footer is a full-width row, not a grid cell.
        footer.alignmentX = Component.LEFT_ALIGNMENT
        // Unbounded width lets the footer span the column in the box layout. Its height is its
        // preferred height, but never below 40.
        footer.maximumSize = Dimension(
            Int.MAX_VALUE,
            footer.preferredSize.height.coerceAtLeast(40),
        )
        body.add(footer)
        sizeRows()
        body.revalidate()
        body.repaint()
    }

    private fun sizeRows() {
        val extentWidth = scroll.viewport.extentSize.width
        val viewportWidth = (
            if (extentWidth > 0) extentWidth else 660
        )
        // The 4 px taken off covers the two 2 px gaps of the grid. For example, 660 gives 656 / 3
        // = 218 px per cell and a row height of 218 / 0.75 = 290.
        val cellWidth = ((viewportWidth - 4).coerceAtLeast(3) / 3.0).toInt()
        // Rows are tall enough for cells with a 3:4 width-to-height ratio.
        val rowHeight = (cellWidth / 0.75).toInt()
        var changed = false
        for (row in rows) {
            val size = Dimension(viewportWidth, rowHeight)
            // Rows are updated only when their size differs. Repeated calls from `doLayout`
            // therefore do not trigger another revalidation.
            if (row.preferredSize != size) {
                row.preferredSize = size
                row.maximumSize = Dimension(Int.MAX_VALUE, rowHeight)
                changed = true
            }
        }
        // Setting a preferred size does not revalidate the column by itself.
        if (changed) body.revalidate()
    }
}
