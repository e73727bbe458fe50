/*
 * Builds a bottom navigation bar with one flat icon-over-text button per destination in
 * RootDestination.navigationOrder, laid out in a single five-column row, and each button calls
 * onSelect with its destination. render marks the matching button selected, fills only its content
 * area and resets fonts to size 13. fitLabels then gives all labels one shared size that fits, and
 * it runs again after each layout pass because button widths are only known then.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.SwingConstants
import drabenor.windows.model.RootDestination

class MainSectionNavigation(
    onSelect: (RootDestination) -> Unit
) : JPanel(GridLayout(1, 5, 2, 0)) {
    private val buttons = RootDestination.navigationOrder.associateWith { destination ->
        flatButton(
            destination.title,
            LineIcon(destination.glyph(), PalColors.BLUE, 24)
        ) {
            onSelect(destination)
        }.apply {
            horizontalAlignment = SwingConstants.CENTER
            horizontalTextPosition = SwingConstants.CENTER
            verticalTextPosition = SwingConstants.BOTTOM
            margin = Insets(5, 1, 5, 1)
            iconTextGap = 5
            font = palFont(13)
            isFocusPainted = true
            putClientProperty(
                "FlatLaf.style",
                "arc: 20; borderWidth: 0; selectedBackground: #E4EDFF; hoverBackground: #EDF3FC"
            )
            // The shortcut number is the 1-based position in navigationOrder, so the second
            // destination shows Ctrl+2.
            toolTipText = "${destination.title} · Ctrl+${RootDestination.navigationOrder.indexOf(destination) + 1}"
            accessibleContext.accessibleName = destination.title
        }
    }

    init {
        background = PalColors.SURFACE
        preferredSize = Dimension(365, 70)
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, PalColors.LINE),
            BorderFactory.createEmptyBorder(5, 6, 5, 6)
        )
        buttons.values.forEach(::add)
        useAppearanceButtonRole(AppearanceButtonRole.BOTTOM)
    }

    fun render(selected: RootDestination) {
        buttons.forEach { (destination, button) ->
            button.apply {
                isSelected = destination == selected
                refreshAppearanceButton(this)
                background = PalColors.SURFACE_BLUE
                // Unselected buttons leave their content area unpainted, so only the selected
                // button shows the blue background.
                isContentAreaFilled = isSelected
                font = palFont(13, isSelected)
            }
        }
        // This is needed after the reset to size 13 above, or a label that was shrunk earlier
        // would overflow again.
        fitLabels()
    }

    override fun doLayout() {
        super.doLayout()
        fitLabels()
    }

    // Picks the largest font size (13 down to 10) at which every title fits its button.
    private fun fitLabels() {
        // Before the first layout, widths are zero and every candidate size would fail, which
        // would force size 10.
        if (buttons.values.any { it.width <= 0 }) return
        val size = (13 downTo 10).firstOrNull { candidate ->
            buttons.values.all { button ->
                val available = button.width - button.insets.left - button.insets.right - 2
                button.getFontMetrics(palFont(candidate, button.isSelected)).stringWidth(button.text) <= available
            }
        } ?: 10
        buttons.values.forEach { button ->
            val font = palFont(size, button.isSelected)
            // Setting a font invalidates the button, so the code assigns only on change to avoid
            // extra relayouts.
            if (button.font != font) button.font = font
        }
    }
}
