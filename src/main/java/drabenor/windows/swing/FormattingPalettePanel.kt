/*
 * Lets the user pick a color in a spectrum and save it as a custom formatting color for one
 * palette, with saved colors shown as removable chips. Saved colors are stored through
 * DesktopAppearanceSettings. Every change, whether a pick, an add or a delete, ends in reload,
 * which rereads the saved list and rebuilds the chips, the counter and the add button's state. The
 * selected color lives only in this panel and is compared, as the hex string from
 * appearanceColorHex, against the built-in plus saved colors.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class FormattingPalettePanel(private val palette: FormattingPalette) :
    JPanel(BorderLayout(4, 7)) {
    /**
     * The starting selection is one of this palette's built-in colors.
     */
    private var selected: Color = Color.decode(
        if (palette == FormattingPalette.TEXT) "#0D69F2" else "#FFF1A8"
    )
    private val colors = JPanel(FlowLayout(FlowLayout.LEFT, 7, 0)).apply { isOpaque = false }
    private val count = label("", 11, PalColors.MUTED)
    private val savedStrip = appearanceStrip(colors, 56)
    private val spectrum = AppearanceColorSpectrum(palette.title, selected, {
        selected = it
        reload()
    })
    private val addColor = outlinedButton("Добавить цвет") {
        // Reloads only when the settings report that the color was actually added.
        if (DesktopAppearanceSettings.addFormattingColor(palette, appearanceColorHex(selected))) {
            reload()
        }
    }.apply {
        name = "appearance.palette.add"
    }

    init {
        name = "appearance.palette.${palette.key}"
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        add(spectrum, BorderLayout.NORTH)
        add(JPanel(BorderLayout(0, 4)).apply {
            isOpaque = false
            add(count, BorderLayout.NORTH)
            add(savedStrip, BorderLayout.CENTER)
        }, BorderLayout.CENTER)
        add(addColor, BorderLayout.SOUTH)
        // Called last, so that every field reload touches is already initialized.
        reload()
    }

    fun reload() {
        val custom = DesktopAppearanceSettings.formattingColors(palette)
        val available = palette.builtIn + custom
        val selectedIsKnown = available.contains(appearanceColorHex(selected))
        count.text = "Сохранено ${custom.size}/12"
        // Add is enabled only below the 12-color cap and for a color not already built in or
        // saved. At the cap the label shows the limit even if the color is also known, e.g. 12
        // saved gives "Лимит 12".
        addColor.isEnabled = custom.size < 12 && !selectedIsKnown
        addColor.text = when {
            custom.size >= 12 -> "Лимит 12"
            selectedIsKnown -> "Уже доступен"
            else -> "Добавить цвет"
        }
        // Chips are rebuilt from scratch on each reload. The strip is hidden while nothing is
        // saved.
        colors.removeAll()
        savedStrip.isVisible = custom.isNotEmpty()
        custom.forEach { hex ->
            colors.add(JPanel(FlowLayout(FlowLayout.LEFT, 5, 2)).apply {
                isOpaque = false
                border = BorderFactory.createLineBorder(PalColors.LINE, 1, true)
                add(formattingColorButton(hex).apply {
                    // The swatch only displays the color and cannot be clicked.
                    isEnabled = false
                    preferredSize = Dimension(22, 22)
                })
                add(label(hex, 10))
                add(flatButton("×") {
                    // Each delete button captures its own hex, so it removes exactly that chip's
                    // color and then rebuilds the list.
                    DesktopAppearanceSettings.deleteFormattingColor(palette, hex)
                    reload()
                }.apply {
                    preferredSize = Dimension(24, 25)
                    accessibleContext.accessibleName = "Удалить цвет $hex"
                })
            })
        }
        revalidate()
        repaint()
    }

    /**
     * Pins the height to the preferred height so a vertical BoxLayout parent never stretches the
     * panel, while the width can still grow.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
}
