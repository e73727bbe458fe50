/*
 * Builds a fixed-size column with a logo, a two-line headline, a wrapped subtitle and a lock
 * badge, centred by the outer GridBagLayout over a diagonal blue gradient painted by
 * paintComponent.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.JPanel

/** Brand panel of the login screen: gradient background with logo and tagline. */
internal class LoginBrandPanel : JPanel(GridBagLayout()) {
  init {
    // Opaque is correct because paintComponent fills every pixel itself and never calls super.
    isOpaque = true
    val col = ScrollableColumn()
    col.preferredSize = Dimension(460, 470)
    col.add(JLabel(loadLogo(112)))
    col.add(vGap(28))
    col.add(label("Единый мир", 34, Color.WHITE, bold = true))
    col.add(label("цифровых связей", 34, Color.WHITE, bold = true))
    col.add(vGap(18))
    val sub = wrapText(
      "Общайтесь, открывайте новые каналы, магазины и авторов — теперь на большом экране.", 16, Color(255, 255, 255, 215), 3)
    sub.maximumSize = Dimension(430, 80)
    col.add(sub)
    col.add(vGap(24))
    // Zero FlowLayout gaps leave hGap as the only spacing, and transparency lets the gradient show
    // through.
    val f = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)); f.isOpaque = false
    f.add(JLabel(LineIcon(Glyph.LOCK, Color.WHITE, 18)))
    f.add(hGap(9))
    f.add(label("Защищённый транспорт ПалКонт", 13, Color.WHITE, bold = true))
    col.add(f)
    add(col)
  }
  override fun paintComponent(g: Graphics) {
    // Works on a copy so the hint and paint do not leak to later painting.
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    // Runs from the top-left to the bottom-right corner and is rebuilt on each paint, so it
    // follows resizes.
    g2.paint = GradientPaint(0f, 0f, Color(0x082A98), width.toFloat(), height.toFloat(), Color(0x26A6EF))
    g2.fillRect(0, 0, width, height)
    g2.dispose()
  }
}
