/*
 * Shows one toggle button per header preset in a left-aligned row, each drawn as a card that holds
 * a live preview of its header. DesktopAppearanceSettings.paintHeader draws each preview from
 * preferences built from that button's preset. A click reports the preset through onSelect, while
 * the selected look comes from select, which the owner calls to mark one card.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JPanel
import javax.swing.JToggleButton
import drabenor.windows.localization.desktopFontForText
import drabenor.windows.localization.uiText

internal class HeaderPresetStrip(
    presets: List<DesktopHeaderPreset>,
    onSelect: (DesktopHeaderPreset) -> Unit
) : JPanel(BorderLayout()) {
    /**
     * associateWith keys the map by preset, so a preset listed twice gets a single button, and
     * iteration keeps the list's order.
     */
    private val choices = presets.associateWith { preset ->
        object : JToggleButton(preset.title) {
            init {
                name = "appearance.header.${preset.storageValue}"
                preferredSize = Dimension(94, 88)
                isContentAreaFilled = false
                isBorderPainted = false
                font = palFont(11)
                toolTipText = preset.title
                getAccessibleContext().accessibleName = preset.title
                addActionListener { onSelect(preset) }
            }

            override fun paintComponent(graphics: Graphics) {
                // Draws on a copy of the Graphics so the clip, stroke, font and color changes are
                // dropped by dispose in the finally block.
                val g = graphics.create() as Graphics2D
                try {
                    configureQuality(g)
                    val previousClip = g.clip
                    // Clips the preview to the rounded card spanning x 4 to width minus 4 and y 3
                    // to 62, the same shape as the outline drawn below.
                    g.clip(RoundRectangle2D.Float(4f, 3f, width - 8f, 59f, 16f, 16f))
                    g.color = PalColors.SURFACE
                    g.fillRect(0, 0, width, 65)
                    DesktopAppearanceSettings.paintHeader(
                        g, width, 64, DesktopAppearancePreferences(preset)
                    )
                    // Restores the clip before the outline is drawn so the stroke is not cut at
                    // the card edge.
                    g.clip = previousClip
                    // Focus alone also gives the 2 px blue outline, but not the check badge.
                    g.stroke = BasicStroke(if (isSelected || hasFocus()) 2f else 1f)
                    g.color = if (isSelected || hasFocus()) PalColors.BLUE else PalColors.LINE
                    g.drawRoundRect(4, 3, width - 9, 59, 16, 16)
                    if (preset == DesktopHeaderPreset.NONE) {
                        val label = uiText("Без")
                        g.font = desktopFontForText(palFont(11), label)
                        g.color = PalColors.MUTED
                        g.drawString(label, (width - g.fontMetrics.stringWidth(label)) / 2, 37)
                    }
                    if (isSelected) {
                        g.color = PalColors.BLUE
                        g.fillOval(width - 24, 7, 16, 16)
                        g.color = Color.WHITE
                        g.font = palFont(12, bold = true)
                        g.drawString("✓", width - 22, 20)
                    }
                    g.font = font
                    g.color = if (isSelected) PalColors.DEEP_BLUE else PalColors.MUTED
                    // Centers the title under the card with its baseline 6 px above the bottom,
                    // which is y 82 at the preferred 88 px height.
                    g.drawString(text, (width - g.fontMetrics.stringWidth(text)) / 2, height - 6)
                } finally {
                    g.dispose()
                }
            }
        }
    }

    init {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        val content = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            choices.values.forEach(::add)
        }
        add(appearanceStrip(content, 109))
        maximumSize = Dimension(Int.MAX_VALUE, 109)
    }

    fun select(preset: DesktopHeaderPreset) {
        // Sets every button, including the one just clicked, so after a call at most one stays
        // selected.
        choices.forEach { (key, button) -> button.isSelected = key == preset }
        repaint()
    }
}
