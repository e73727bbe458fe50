/*
 * Builds a pill-shaped white text button with blue bold 10-point text. It has the given fixed
 * width and a height of 25, and it calls onClick on each action event.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Insets

import javax.swing.JButton

fun audioChipButton(text: String, width: Int, onClick: () -> Unit): JButton {
    return JButton(text).apply {
        font = palFont(10, true)
        foreground = PalColors.BLUE
        preferredSize = Dimension(width, 25)
        minimumSize = preferredSize
        maximumSize = preferredSize
        margin = Insets(0, 6, 0, 6)
        isFocusPainted = false
        isOpaque = true
        isContentAreaFilled = true
        background = Color.WHITE
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        // A FlatLaf style string that fully rounds the ends, draws a 1-pixel border with no focus
        // ring and changes the border and background colours on hover.
        putClientProperty(
            "FlatLaf.style",
            "arc: 999; borderWidth: 1; focusWidth: 0; innerFocusWidth: 0; " +
                "borderColor: #C9DCF3; hoverBorderColor: #8DB8EB; hoverBackground: #F7FBFF"
        )
        addActionListener { onClick() }
    }
}
