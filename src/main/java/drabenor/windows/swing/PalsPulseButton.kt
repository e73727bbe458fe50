package drabenor.windows.swing

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.Toolkit

import javax.swing.Icon
import javax.swing.JButton
import javax.swing.SwingConstants
import javax.swing.Timer

/**
 * Draws a button that shrinks when clicked and eases back to full size. Each action event stamps a
 * start time and restarts a 16 ms Swing timer. On every tick the timer derives `amount` from the
 * elapsed time and repaints, and paintComponent turns `amount` into a scale about the centre. The
 * timer stops itself at zero and is also stopped when the button leaves the component hierarchy.
 */
class PalsPulseButton(
    text: String = "",
    icon: Icon? = null
) : JButton(text, icon) {
    private var started = 0L
    private var amount = 0.0
    private val pulse = Timer(16) {
        val elapsed = (System.nanoTime() - started) / 1_000_000.0
        // Falls linearly from 1 to 0 over 320 ms. At 160 ms amount is 0.5, which paints at scale
        // 0.94.
        amount = (1 - elapsed / 320.0).coerceIn(0.0, 1.0)
        // Stops once the button is back to full size, so an idle button does not keep firing.
        if (amount == 0.0) (it.source as Timer).stop()
        repaint()
    }

    init {
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        foreground = Color.WHITE
        font = palFont(10, true)
        margin = Insets(2, 0, 2, 0)
        verticalTextPosition = SwingConstants.BOTTOM
        horizontalTextPosition = SwingConstants.CENTER
        preferredSize = Dimension(62, 65)
        maximumSize = preferredSize
        addActionListener { animatePress() }
    }

    fun animatePress() {
        // Skips the pulse only when the desktop property is explicitly false. A missing (null)
        // property does not equal false, so the animation still runs.
        if (Toolkit.getDefaultToolkit().getDesktopProperty("win.animations") == false) return
        started = System.nanoTime()
        amount = 1.0
        // restart() also resets a timer that is already running, so quick repeated clicks start
        // the pulse over.
        pulse.restart()
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // Full press (amount 1) draws at 88% size.
        val scale = 1.0 - amount * 0.12
        // Translating to the centre, scaling, then translating back shrinks the button about its
        // middle instead of toward the top-left corner.
        g.translate(width / 2.0, height / 2.0)
        g.scale(scale, scale)
        g.translate(-width / 2.0, -height / 2.0)
        super.paintComponent(g)
        g.dispose()
    }

    override fun removeNotify() {
        // Stopping here prevents a detached button from repainting forever. Resetting amount makes
        // a re-added button paint at full size.
        pulse.stop()
        amount = 0.0
        super.removeNotify()
    }
}
