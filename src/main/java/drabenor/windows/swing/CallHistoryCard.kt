/*
 * Renders one call-history entry as a fixed 52px-high card with a call-type icon on the left and
 * two text lines. The first line holds the title and an optional duration; the second holds the
 * detail text and the start time. A missed incoming call switches the icon colour, and the title
 * and detail colours, to the danger tone. The card paints its own translucent rounded background
 * behind its non-opaque children.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.JPanel
import drabenor.windows.model.CallHistoryPresentation

internal class CallHistoryCard(value: CallHistoryPresentation) : JPanel(BorderLayout(10, 0)) {
    init {
        isOpaque = false
        border = javax.swing.BorderFactory.createEmptyBorder(4, 12, 4, 12)
        preferredSize = Dimension(370, 52)
        minimumSize = Dimension(300, 52)
        maximumSize = Dimension(440, 52)
        val tone = if (value.missedIncoming) PalColors.DANGER else PalColors.BLUE
        // Video calls get the video glyph and all other calls get the phone glyph, inside a 30px
        // circle of the chosen tone.
        add(JLabel(CircleGlyphAvatarIcon(if (value.video) Glyph.VIDEO else Glyph.PHONE, tone, 30)), BorderLayout.WEST)
        val text = JPanel(java.awt.GridLayout(2, 1, 0, 1)).apply {
            isOpaque = false
            add(JPanel(BorderLayout(6, 0)).apply {
                isOpaque = false
                add(label(value.title, 14, color = if (value.missedIncoming) tone else PalColors.INK, bold = true))
                // The duration label is added only when a duration is present.
                value.duration?.let { add(label("(дл. $it)", 12, PalColors.MUTED), BorderLayout.EAST) }
            })
            add(JPanel(BorderLayout(6, 0)).apply {
                isOpaque = false
                add(label(value.detail, 12, if (value.missedIncoming) tone else PalColors.MUTED))
                add(label(formatClock(value.startedAt), 12, PalColors.MUTED), BorderLayout.EAST)
            })
        }
        add(text, BorderLayout.CENTER)
        // listOfNotNull drops a null preview or duration, so screen readers do not hear empty
        // parts joined by extra separators.
        getAccessibleContext().accessibleName = listOfNotNull(value.preview, value.duration, value.detail, formatClock(value.startedAt)).joinToString(". ")
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // The alpha of 235 lets content behind the card show through slightly.
        g.color = Color(222, 231, 245, 235)
        g.fillRoundRect(0, 0, width, height, 20, 20)
        g.dispose()
        // Called after the fill so the non-opaque panel draws its children over the rounded
        // background.
        super.paintComponent(graphics)
    }
}
