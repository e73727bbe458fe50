/*
 * Left-aligned, transparent flow of components whose preferred height counts wrapped rows at 36
 * pixels each, so an empty panel takes no height.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JPanel

internal class ShareRecipientChips : JPanel(FlowLayout(FlowLayout.LEFT, 4, 3)) {
  init {
    isOpaque = false
  }

  override fun getPreferredSize(): Dimension {
    // Width comes from the parent, 400 before layout, never below 230.
    val width = (parent?.width?.takeIf { it > 0 } ?: 400).coerceAtLeast(230)
    var rows = 1
    var currentWidth = 0
    components.forEach { component ->
      val size = component.preferredSize
      val next = currentWidth + size.width + 4
      // A component that starts a row never wraps, however wide.
      if (currentWidth > 0 && next > width - 8) {
        rows += 1
        currentWidth = 0
      }
      currentWidth += size.width + 4
    }
    return Dimension(width, rows * 36 * if (componentCount == 0) 0 else 1)
  }
}
