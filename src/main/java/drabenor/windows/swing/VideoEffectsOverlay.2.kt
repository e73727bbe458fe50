package drabenor.windows.swing

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JScrollBar
import javax.swing.JScrollPane
import javax.swing.plaf.basic.BasicScrollBarUI

// Transparent scroll pane with thin rounded scrollbars and no arrow buttons.
internal fun videoEffectsScrollPane(content: JComponent) = JScrollPane(content).apply {
  isOpaque = false; viewport.isOpaque = false; border = BorderFactory.createEmptyBorder()
  listOf(horizontalScrollBar, verticalScrollBar).forEach { bar ->
    bar.isOpaque = false
    // Six pixels across the bar; the zero length lets the layout stretch it along the viewport.
    bar.preferredSize = if (bar.orientation == JScrollBar.VERTICAL) java.awt.Dimension(6, 0) else java.awt.Dimension(0, 6)
    bar.ui = object : BasicScrollBarUI() {
      override fun paintTrack(g: Graphics, c: JComponent, bounds: Rectangle) = Unit
      override fun paintThumb(graphics: java.awt.Graphics, c: JComponent, bounds: Rectangle) {
        if (bounds.isEmpty || !c.isEnabled) return
        // Draw on a copy so the antialias hint and colour don't leak into the shared Graphics.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Hovered thumb is nearly opaque (alpha 230), otherwise translucent (150).
        g.color = Color(180, 209, 235, if (isThumbRollover) 230 else 150)
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6); g.dispose()
      }
      // Zero-size buttons hide the arrows while still giving the UI a button to lay out.
      override fun createIncreaseButton(direction: Int): JButton = emptyButton()
      override fun createDecreaseButton(direction: Int): JButton = emptyButton()
      private fun emptyButton() = JButton().apply { preferredSize = java.awt.Dimension(0, 0); minimumSize = java.awt.Dimension(0, 0); maximumSize = java.awt.Dimension(0, 0) }
    }
  }
}
