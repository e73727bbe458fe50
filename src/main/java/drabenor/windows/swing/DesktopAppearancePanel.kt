package drabenor.windows.swing

import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JColorChooser
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.MenuSelectionManager

fun formattingColorButton(hex: String): JButton = object : JButton() {
    override fun paintComponent(graphics: Graphics) {
        // Draws on a copy so quality hints and colour changes don't leak into the caller's
        // Graphics; disposed in finally.
        val g = graphics.create() as Graphics2D
        try {
            configureQuality(g)
            g.color = Color.decode(hex)
            g.fillRoundRect(1, 1, width - 2, height - 2, 8, 8)
            g.color = if (hasFocus()) PalColors.BLUE else PalColors.LINE
            // The outline is one pixel narrower than the fill so its right and bottom edges stay
            // inside the button.
            g.drawRoundRect(1, 1, width - 3, height - 3, 8, 8)
            if (text.isNotEmpty()) {
                val color = Color.decode(hex)
                // Weighted luminance on a 0–255 scale: yellow (255,255,0) gives about 237 and gets
                // black text; blue (0,0,255) gives about 18 and gets white.
                val luminance = color.red * .2126 + color.green * .7152 + color.blue * .0722
                g.color = if (luminance > 148) Color.BLACK else Color.WHITE
                g.font = palFont(15)
                val textWidth = g.fontMetrics.stringWidth(text)
                // Centres the baseline so the glyphs sit midway between ascent and descent.
                g.drawString(text, (width - textWidth) / 2, (height + g.fontMetrics.ascent - g.fontMetrics.descent) / 2)
            }
        } finally {
            g.dispose()
        }
    }
}.apply {
    putClientProperty("drabenor.appearance.fixedColors", true)
    preferredSize = Dimension(30, 28)
    background = Color.decode(hex)
    isOpaque = true
    border = BorderFactory.createLineBorder(PalColors.LINE)
    toolTipText = hex
    accessibleContext.accessibleName = hex
}

fun formattingColorMenu(
    owner: Component,
    palette: FormattingPalette,
    apply: (String?) -> Unit,
): JMenu {
    val menu = JMenu(if (palette == FormattingPalette.TEXT) "Цвет текста" else "Цвет под выделением")
    menu.font = palFont(12)
    val colors = palette.builtIn + DesktopAppearanceSettings.formattingColors(palette)
    // Six columns; rows are added as the colour count grows.
    val grid = JPanel(GridLayout(0, 6, 5, 5)).apply { border = BorderFactory.createEmptyBorder(7, 7, 7, 7) }
    colors.forEach { hex ->
        grid.add(
            formattingColorButton(hex).apply {
                addActionListener {
                    // A button inside a menu does not close it, so the menu is dismissed before
                    // applying.
                    MenuSelectionManager.defaultManager().clearSelectedPath()
                    apply(hex)
                }
            },
        )
    }
    menu.add(grid)
    menu.add(JMenuItem("Другой цвет…").apply {
        addActionListener {
            // The chooser starts at the first built-in colour, so builtIn must not be empty;
            // cancelling returns null and applies nothing.
            val selected = JColorChooser.showDialog(owner, palette.title, Color.decode(palette.builtIn.first()))
            if (selected != null) apply(appearanceColorHex(selected))
        }
    })
    // Null means clear the colour.
    menu.add(JMenuItem("Убрать цвет").apply { addActionListener { apply(null) } })
    return menu
}
