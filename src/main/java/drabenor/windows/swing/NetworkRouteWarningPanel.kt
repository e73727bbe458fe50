/*
 * A yellow warning strip that stays hidden until a direct conversation's other user is flagged
 * with a changed network route. render() is the only place that switches it on or off, and
 * getPreferredSize() sizes the strip to the height of its wrapped notice text.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import drabenor.windows.model.PalConversation

internal class NetworkRouteWarningPanel : JPanel(BorderLayout(8, 0)) {
    private val notice: JTextArea = wrapText(
        "Сетевой маршрут собеседника изменён (VPN или прокси). " +
            "Будьте внимательны: не сообщайте коды и реквизиты.",
        11,
        Color(0x774A00),
        0,
    )

    init {
        isVisible = false
        background = Color(0xFFF4D6)
        border = BorderFactory.createEmptyBorder(6, 12, 6, 12)
        add(JLabel(LineIcon(Glyph.INFO, Color(0xB06B00), 20, true)), BorderLayout.WEST)
        add(notice, BorderLayout.CENTER)
    }

    fun render(conversation: PalConversation?) {
        // A null conversation or a null otherUser makes the whole expression false, so the strip
        // hides.
        val visible = conversation?.kind == "direct" &&
            conversation.otherUser?.networkRouteWarning == true
        // Relayout and repaint run only when visibility actually flips, so repeated renders with
        // the same state cost nothing.
        if (isVisible != visible) {
            isVisible = visible
            revalidate()
            repaint()
        }
    }

    override fun getPreferredSize(): Dimension {
        // Uses the parent's width, falling back to the panel's own width, and to 640 while both
        // are still zero before the first layout.
        val available = (parent?.width ?: width).takeIf { it > 0 } ?: 640
        // The 28 covers the 20-pixel icon plus the 8-pixel gap. The Short.MAX_VALUE height lets
        // the text area report its wrapped height. For example, 640 minus the 12+12 insets minus
        // 28 gives a 588-pixel text width.
        notice.setSize((available - insets.left - insets.right - 28).coerceAtLeast(1), Short.MAX_VALUE.toInt())
        return Dimension(
            available,
            notice.preferredSize.height.coerceAtLeast(20) + insets.top + insets.bottom,
        )
    }
}
