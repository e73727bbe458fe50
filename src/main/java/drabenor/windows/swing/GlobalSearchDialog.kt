package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import drabenor.windows.state.DesktopController

fun showGlobalSearchDialog(parent: Component, controller: DesktopController) {
    GlobalSearchDialog(parent, controller).open()
}

/**
 * A 68-pixel row that spans the full width of a vertical box.
 */
fun palSearchResultButton(
    title: String,
    subtitle: String,
    icon: JLabel,
    trailing: String? = null,
    action: () -> Unit
): JButton = JButton().apply {
    layout = BorderLayout(12, 0)
    isContentAreaFilled = true
    background = PalColors.SURFACE
    isBorderPainted = false
    isFocusPainted = true
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    horizontalAlignment = SwingConstants.LEFT
    alignmentX = Component.LEFT_ALIGNMENT
    // Width 1 leaves the width to the parent layout. Only the 68-pixel height is fixed.
    preferredSize = Dimension(1, 68)
    maximumSize = Dimension(Int.MAX_VALUE, 68)
    margin = Insets(8, 13, 8, 13)
    // FlatLaf-specific style. Other look-and-feels ignore it and show the plain background.
    putClientProperty(
        "FlatLaf.style",
        "arc: 16; borderWidth: 0; focusWidth: 2; innerFocusWidth: 0; " +
            "hoverBackground: #EEF5FD; pressedBackground: #DCEBFA; " +
            "focusColor: #1769D2"
    )
    add(icon, BorderLayout.WEST)
    add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(title, 13, PalColors.INK, true))
        add(vGap(4))
        // A blank subtitle shows "ПалКонт" here, but the accessible name and tooltip keep the raw
        // subtitle.
        add(rawLabel(subtitle.ifBlank { "ПалКонт" }, 11, PalColors.MUTED))
    }, BorderLayout.CENTER)
    trailing?.let { add(label(it, 11, PalColors.BLUE, true), BorderLayout.EAST) }
    accessibleContext.accessibleName = "$title · $subtitle"
    toolTipText = "$title · $subtitle"
    minimumSize = Dimension(0, 68)
    addActionListener { action() }
}
