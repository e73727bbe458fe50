/*
 * Transparent vertical stack for a scroll pane that matches the viewport's width, so it scrolls
 * only vertically, 22 pixels per unit.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.Rectangle
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.Scrollable

internal class SharePreviewColumn : JPanel(), Scrollable {
  init {
    isOpaque = false
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
  }

  override fun getPreferredScrollableViewportSize(): Dimension = Dimension(300, 220)

  override fun getScrollableTracksViewportWidth(): Boolean = true

  override fun getScrollableTracksViewportHeight(): Boolean = false

  override fun getScrollableUnitIncrement(
    rect: Rectangle,
    orientation: Int,
    direction: Int,
  ): Int = 22

  /**
   * Pages by the visible height less one unit: 220 gives 198, and any height under 44 gives 22.
   */
  override fun getScrollableBlockIncrement(
    rect: Rectangle,
    orientation: Int,
    direction: Int,
  ): Int = (rect.height - 22).coerceAtLeast(22)
}
