/*
 * Shows a centred status label that ignores the mouse and hides itself 3.6 seconds after the
 * latest call to show.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.Timer
import drabenor.windows.swing.PalColors.BLUE

internal class ToastPane : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {
    private val message: JLabel = label("", 13, BLUE, bold = true)
    /**
     * Firing again after the toast is hidden has no further effect, since the handler only clears
     * visibility.
     */
    private val timer = Timer(3600) { isVisible = false }

    init {
        isOpaque = false
        isVisible = false
        border = BorderFactory.createEmptyBorder(5, 10, 5, 10)
        add(message)
    }

    // Mouse events pass through the toast to the components below.
    override fun contains(x: Int, y: Int): Boolean = false

    fun show(text: String, color: Color) {
        message.text = text
        message.foreground = color
        isVisible = true
        // Restarting the timer pushes the hide back, so a new message gets the full delay.
        timer.restart()
    }
}
