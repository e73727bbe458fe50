/*
 * Draws a toggle button as a selectable card: a rounded background tinted when selected, then
 * either a preview image cropped to the upper area or a muted hint, then the title at the bottom
 * and a border that thickens when selected or focused. The image supplier runs on every paint, so
 * each repaint shows whatever it returns at that moment.
 */
package drabenor.windows.swing

import java.awt.BasicStroke
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.image.BufferedImage

import javax.swing.JToggleButton

import drabenor.windows.localization.desktopFontForText
import drabenor.windows.localization.uiText

class MessageBackgroundChoice(
    title: String,
    private val image: () -> BufferedImage?,
) : JToggleButton(title) {
    /**
     * Default fill and border are turned off because paintComponent draws everything; the tooltip
     * and accessible name carry the full title, since the painted title may be cut short.
     */
    init {
        preferredSize = Dimension(230, 145)
        minimumSize = Dimension(160, 120)
        font = palFont(13)
        isContentAreaFilled = false
        isBorderPainted = false
        toolTipText = title
        getAccessibleContext().accessibleName = title
    }

    override fun paintComponent(graphics: Graphics) {
        // Drawing goes to a copy so clip, font and stroke changes stay local; the finally block
        // disposes it.
        val g = graphics.create() as Graphics2D
        try {
            configureQuality(g)
            g.color = if (isSelected) PalColors.SURFACE_BLUE else PalColors.SURFACE
            g.fillRoundRect(1, 1, width - 2, height - 2, 18, 18)
            val picture = image()
            // The bottom 38 pixels are kept for the title line.
            val previewHeight = height - 38
            if (picture != null) {
                val old = g.clip
                g.clipRect(8, 8, width - 16, previewHeight - 8)
                // The larger ratio makes the image cover the whole box and the clip crops the
                // overflow. At the preferred 230x145 the box is 214x99; a 400x100 image gives
                // ratios 0.535 and 0.99, so it draws at 396x99 from x = -83.
                val scale = maxOf((width - 16).toDouble() / picture.width, (previewHeight - 8).toDouble() / picture.height)
                val w = (picture.width * scale).toInt()
                val h = (picture.height * scale).toInt()
                g.drawImage(picture, (width - w) / 2, 8 + (previewHeight - 8 - h) / 2, w, h, null)
                // The clip is restored so the title and border can draw outside the preview box.
                g.clip = old
            } else {
                g.color = PalColors.MUTED
                g.font = palFont(12)
                // The picker sets the component name, and that name picks the hint text.
                val hint = uiText(if (name == "message.background.none") "Текст сообщения" else "Подложка")
                g.font = g.font.desktopFontForText(hint)
                g.drawString(hint, 14, previewHeight / 2)
            }
            g.color = PalColors.INK
            g.font = font
            val metrics = g.fontMetrics
            // Shorten the title until it fits, then mark it with an ellipsis.
            var shown = text
            // Characters are dropped until the title fits within width minus 30, keeping at least
            // one. Then one more is swapped for the ellipsis, and the result is not measured
            // again.
            while (shown.length > 1 && metrics.stringWidth(shown) > width - 30) shown = shown.dropLast(1)
            if (shown != text) shown = shown.dropLast(1) + "…"
            g.drawString(shown, 12, height - 14)
            g.color = if (isSelected || hasFocus()) PalColors.BLUE else PalColors.LINE
            g.stroke = BasicStroke(if (isSelected || hasFocus()) 2f else 1f)
            g.drawRoundRect(2, 2, width - 5, height - 5, 18, 18)
        } finally {
            g.dispose()
        }
    }
}
