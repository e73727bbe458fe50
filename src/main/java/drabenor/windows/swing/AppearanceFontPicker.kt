/*
 * A row of toggle buttons, one for each DesktopInterfaceFont entry and each drawn in its own font,
 * sits below a heading inside a horizontal scroll strip. Clicking a button calls select to mark
 * only that button as selected, and then reports the preset to onSelect. Callers can call select
 * directly to show a stored choice without firing onSelect.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JPanel
import javax.swing.JToggleButton

class AppearanceFontPicker(
    onSelect: (DesktopInterfaceFont) -> Unit,
) : JPanel(BorderLayout(0, 7)) {
    /**
     * associateWith keeps the enum's order, so the buttons are added in declaration order.
     */
    private val choices = DesktopInterfaceFont.entries.associateWith { preset ->
        JToggleButton(preset.title).apply {
            name = "appearance.font.${preset.value}"
            font = DesktopInterfaceFonts.font(13f, preset = preset)
            putClientProperty("drabenor.font.preview", true)
            putClientProperty("JButton.buttonType", "roundRect")
            putClientProperty("FlatLaf.style", "arc: 34; selectedBackground: #D8EAFB; selectedForeground: #173C78; selectedBorderColor: #91B4DE")
            preferredSize = Dimension(137, 37)
            // The buttons share no ButtonGroup, so select is what clears the others, and it runs
            // before onSelect so the state is already consistent when the callback fires.
            addActionListener {
                select(preset)
                onSelect(preset)
            }
        }
    }

    /**
     * Every enum entry is a key, so after this call exactly one button is selected.
     */
    fun select(preset: DesktopInterfaceFont) {
        choices.forEach { (candidate, button) ->
            button.isSelected = candidate == preset
        }
    }

    /**
     * This runs after the choices initializer because it is declared later, so the buttons already
     * exist here.
     */
    init {
        name = "appearance.font"
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        add(label("Шрифт интерфейса", 13, bold = true), BorderLayout.NORTH)
        val content = JPanel(FlowLayout(FlowLayout.LEFT, 7, 0)).also { panel ->
            panel.isOpaque = false
            choices.values.forEach(panel::add)
        }
        add(appearanceStrip(content, 57))
        // A height of 87 covers the 57-high strip, the 7-pixel layout gap and 23 pixels for the
        // heading.
        maximumSize = Dimension(Int.MAX_VALUE, 87)
    }
}
