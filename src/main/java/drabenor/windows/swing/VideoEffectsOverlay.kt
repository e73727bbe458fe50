/*
 * Builds a translucent, rounded video effects panel that floats in the lower-right corner of a
 * host layered pane, with a title row, a check button and scrollable content. Calling open() adds
 * the panel to the popup layer, starts following host resizes and focuses the check button.
 * close() undoes those steps, notifies the owner and returns focus to whatever held it before. The
 * button, the Escape key and external callers all share the close path, which runs only once. A
 * helper builds the transparent scroll pane with thin thumb-only scrollbars that wraps the
 * content.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JPanel
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JScrollBar
import javax.swing.JScrollPane
import javax.swing.plaf.basic.BasicScrollBarUI

class VideoEffectsOverlay(
  private val host: javax.swing.JLayeredPane,
  title: String,
  content: javax.swing.JPanel,
  private val onClosed: () -> Unit,
) : javax.swing.JPanel(BorderLayout(0, 7)), AutoCloseable {
  /**
   * Guards close() so a second call, such as the button followed by Escape, skips teardown and
   * does not call onClosed again.
   */
  private var closed = false
  /**
   * Read at construction, before open() moves focus to the check button, so close() can hand focus
   * back.
   */
  private val previousFocus =
    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
  /**
   * Attached to the host in open() and detached in close(), so the overlay stays anchored while
   * the host changes size.
   */
  private val resize = object : java.awt.event.ComponentAdapter() {
    override fun componentResized(event: java.awt.event.ComponentEvent?) { place() }
  }
  private val done = flatButton(
    icon = LineIcon(Glyph.CHECK, VideoEffectsColors.ACCENT, 26)
  ) { close() }.apply {
    name = "closeVideoEffects"
    toolTipText = "Закрыть эффекты"
    accessibleContext.accessibleName = "Закрыть эффекты"
    preferredSize = Dimension(48, 48)
    horizontalAlignment = javax.swing.SwingConstants.CENTER
  }

  init {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(8, 15, 12, 15)
    // Keeps mouse clicks on the overlay from reaching components underneath.
    addMouseListener(object : java.awt.event.MouseAdapter() {})
    add(JPanel(BorderLayout()).apply {
      isOpaque = false
      add(label(title, 16, VideoEffectsColors.TEXT, true), BorderLayout.CENTER)
      add(done, BorderLayout.EAST)
    }, BorderLayout.NORTH)
    content.isOpaque = false
    add(videoEffectsScrollPane(content).apply {
      horizontalScrollBarPolicy =
        javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
      verticalScrollBar.unitIncrement = 20
    }, BorderLayout.CENTER)
    // This condition fires only while focus is inside the overlay, which open() sets up by
    // focusing the check button.
    registerKeyboardAction({ close() }, javax.swing.KeyStroke.getKeyStroke("ESCAPE"),
      javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
  }

  fun open() {
    // The popup layer keeps the overlay above the host's default-layer components.
    host.add(this, javax.swing.JLayeredPane.POPUP_LAYER)
    host.addComponentListener(resize); place(); host.revalidate(); host.repaint()
    done.requestFocusInWindow()
  }

  private fun place() {
    // With an 800x600 host and preferred height 400, w = 776 clamped to 560, h = 576 clamped to
    // 400, x = 228 and y = 188, which leaves a 12 px margin at the right and bottom. The preferred
    // height itself is held between 160 and 570.
    val w = (host.width - 24).coerceIn(1, 560)
    val h = (host.height - 24).coerceIn(1, preferredSize.height.coerceIn(160, 570))
    bounds = java.awt.Rectangle((host.width - w - 12).coerceAtLeast(0),
      (host.height - h - 12).coerceAtLeast(0), w, h)
  }

  override fun paintComponent(graphics: java.awt.Graphics) {
    // Drawing on a copy keeps the hint and gradient from leaking into children's painting. Because
    // the panel is not opaque, super does not fill over the rounded background.
    val canvas = graphics.create() as java.awt.Graphics2D
    canvas.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING,
      java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
    canvas.paint = java.awt.GradientPaint(0f, 0f, Color(8, 23, 43, 140),
      0f, height.toFloat(), Color(10, 23, 41, 204))
    canvas.fillRoundRect(0, 0, width, height, 28, 28); canvas.dispose()
    super.paintComponent(graphics)
  }

  override fun close() {
    if (closed) return; closed = true
    host.removeComponentListener(resize); host.remove(this)
    host.revalidate(); host.repaint(); onClosed()
    // Focus goes back only if the earlier owner is still showing.
    previousFocus?.takeIf { it.isShowing }?.requestFocusInWindow()
  }
}

// Transparent scroll pane with thin rounded scrollbars and no arrow buttons.
internal fun videoEffectsScrollPane(content: JComponent) = JScrollPane(content).apply {
  isOpaque = false; viewport.isOpaque = false; border = BorderFactory.createEmptyBorder()
  listOf(horizontalScrollBar, verticalScrollBar).forEach { bar ->
    bar.isOpaque = false
    // Each bar is 6 px thick across its short axis.
    bar.preferredSize = if (bar.orientation == JScrollBar.VERTICAL) java.awt.Dimension(6, 0) else java.awt.Dimension(0, 6)
    bar.ui = object : BasicScrollBarUI() {
      override fun paintTrack(g: Graphics, c: JComponent, bounds: Rectangle) = Unit
      override fun paintThumb(graphics: java.awt.Graphics, c: JComponent, bounds: Rectangle) {
        // Nothing is drawn when the thumb has no area or the bar is disabled.
        if (bounds.isEmpty || !c.isEnabled) return
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The thumb turns more opaque while hovered.
        g.color = Color(180, 209, 235, if (isThumbRollover) 230 else 150)
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6); g.dispose()
      }
      // Zero-sized buttons remove the arrows, so the thumb can use the whole bar.
      override fun createIncreaseButton(direction: Int): JButton = emptyButton()
      override fun createDecreaseButton(direction: Int): JButton = emptyButton()
      private fun emptyButton() = JButton().apply { preferredSize = java.awt.Dimension(0, 0); minimumSize = java.awt.Dimension(0, 0); maximumSize = java.awt.Dimension(0, 0) }
    }
  }
}
