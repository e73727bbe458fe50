/*
 * Draws a toggle button as a fixed-size sliding switch. It is a rounded track, blue when selected
 * and grey otherwise, with a white knob on the matching side. The switch is faded when disabled
 * and outlined when it has focus.
 */
package drabenor.windows.swing

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints

import javax.swing.JToggleButton

open class PalSwitch : JToggleButton() {
    init {
        preferredSize = Dimension(42, 30)
        // Pinning minimum and maximum to the preferred 42x30 keeps layouts from stretching the
        // painted shape out of place.
        minimumSize = preferredSize
        maximumSize = preferredSize
        isOpaque = false
        // With the default fill and border turned off, paintComponent alone decides what appears.
        isContentAreaFilled = false
        isBorderPainted = false
        margin = Insets(0, 0, 0, 0)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    }

    override fun paintComponent(graphics: Graphics) {
        // Drawing on a copy keeps the antialiasing and alpha changes from leaking into the
        // caller's Graphics; the copy is disposed at the end.
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        if (!isEnabled) g.composite = AlphaComposite.SrcOver.derive(0.55f)
        // Centres the 20-px track vertically: a 30-px height gives y = 5.
        val y = (height - 20) / 2
        g.color = if (isSelected) PalColors.BLUE else Color(0xA4A9B2)
        g.fillRoundRect(3, y, 36, 20, 20, 20)
        g.color = Color.WHITE
        // The 16-px knob sits 2 px inside the track, which runs from 3 to 39. It is at x = 5 when
        // off, and at x = 21 when on, ending at 37.
        g.fillOval(if (isSelected) 21 else 5, y + 2, 16, 16)
        if (hasFocus()) {
            g.color = PalColors.DEEP_BLUE
            g.drawRoundRect(0, y - 3, 41, 26, 25, 25)
        }
        g.dispose()
    }
}
