/*
 * Builds a side panel that lists support cases waiting for a decision, one card per case, inside a
 * vertically scrolling column. The owner calls render with the cases and a predicate that says
 * whether each case's proposal still matches the conversation. Each card sends its button clicks
 * back through the three constructor callbacks: open the conversation, prepare or refresh a
 * proposal, or approve or reject one request by id. Card height comes from the column's current
 * width, so wrapped text is measured before layout.
 */
package drabenor.windows.support

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.GridLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.border.EmptyBorder
import drabenor.windows.swing.PalColors
import drabenor.windows.swing.ScrollableColumn
import drabenor.windows.swing.flatButton
import drabenor.windows.swing.label
import drabenor.windows.swing.lineBorder
import drabenor.windows.swing.outlinedButton
import drabenor.windows.swing.palFont
import drabenor.windows.swing.primaryButton
import drabenor.windows.swing.rawLabel
import drabenor.windows.swing.rawWrapText
import drabenor.windows.swing.vGap
import drabenor.windows.swing.wrapText

class SupportApprovalPanel(
    private val open: (SupportCase) -> Unit,
    private val prepare: (SupportCaseKey) -> Unit,
    private val decide: (SupportCaseKey, String, SupportDecision) -> Unit
) : JPanel(BorderLayout(0, 14)) {
    private val title = label("На согласование", 19, PalColors.INK, true)
    private val body = ScrollableColumn()
    /**
     * The case and freshness-flag pairs drawn last; it stays null until the first render, so the
     * first call always builds the cards.
     */
    private var shown: List<Pair<SupportCase, Boolean>>? = null

    init {
        background = PalColors.SURFACE
        border = EmptyBorder(18, 14, 14, 14)
        minimumSize = Dimension(290, 0)
        preferredSize = Dimension(330, 600)
        add(JPanel(BorderLayout(0, 8)).apply {
            isOpaque = false
            add(title, BorderLayout.NORTH)
            add(label("Критичные входящие", 12, PalColors.MUTED), BorderLayout.CENTER)
        }, BorderLayout.NORTH)
        add(JScrollPane(body).apply {
            border = BorderFactory.createEmptyBorder()
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 20
        }, BorderLayout.CENTER)
        add(wrapText("Решения сохраняются. Автоматическое выполнение пока выключено.", 11, PalColors.MUTED, 2), BorderLayout.SOUTH)
    }

    fun render(items: List<SupportCase>, current: (SupportCase) -> Boolean) {
        val values = items.map { it to current(it) }
        // Returns early when the new pairs equal the last ones, so the cards are not rebuilt
        // needlessly.
        if (shown == values) return
        shown = values
        title.text = "На согласование · ${items.size}"
        body.removeAll()
        if (items.isEmpty()) {
            body.add(wrapText("Здесь появятся критичные обращения, которым нужно ваше решение.", 13, PalColors.MUTED, 4))
        } else for ((item, isCurrent) in values) {
            body.add(card(item, isCurrent))
            body.add(vGap(12))
        }
        // The glue after the last card takes the spare height, which keeps the cards at their
        // preferred heights.
        body.add(Box.createVerticalGlue())
        body.revalidate(); body.repaint()
    }

    private fun card(item: SupportCase, current: Boolean): JPanel {
        val request = item.state.approval
        // The quote is the approval's own quote if there is one; otherwise up to 240 characters of
        // the last message when it is not ours; otherwise a prompt to open the conversation.
        val quote = request?.quote ?: item.conversation.lastMessage?.takeIf { !it.mine }?.text?.take(240)
            ?: "Откройте переписку для уточнения обращения."
        val description = buildString {
            append(quote)
            if (request != null) {
                append("\n\nПочему нужно решение\n").append(request.reason)
                append("\n\nПредлагаемое действие\n").append(request.proposal)
                // A request that is no longer current shows a warning instead of being offered for
                // approval.
                if (!current) append("\n\nВ переписке появились изменения. Проверьте и обновите предложение.")
            } else append("\n\nУточните причину и действие для согласования.")
        }
        val text = rawWrapText(description, 12, PalColors.INK, 1)
        val heading = JPanel(BorderLayout(0, 4)).apply {
            isOpaque = false
            add(rawLabel(item.conversation.title, 14, PalColors.INK, true), BorderLayout.NORTH)
            add(label("@${item.key.account.handle}", 11, PalColors.MUTED), BorderLayout.CENTER)
        }
        val actions = JPanel(GridLayout(0, 1, 0, 6)).apply {
            isOpaque = false
            add(flatButton("Открыть диалог") { open(item) })
            // Approve and reject appear only for a current request. In every other case a single
            // button calls prepare, labelled by whether a request exists.
            if (request != null && current) add(JPanel(GridLayout(1, 2, 6, 0)).apply {
                isOpaque = false
                // The request id is passed so the decision applies to the exact proposal shown on
                // the card.
                add(primaryButton("Согласовать") { decide(item.key, request.id, SupportDecision.APPROVED) }.apply { font = palFont(12, true) })
                add(outlinedButton("Отклонить") { decide(item.key, request.id, SupportDecision.REJECTED) }.apply { font = palFont(12, true) })
            })
            else add(outlinedButton(if (request == null) "Подготовить решение" else "Обновить предложение") { prepare(item.key) })
        }
        return object : JPanel(BorderLayout(0, 12)) {
            // Wrap the text to the column width so its height is measured correctly.
            override fun getPreferredSize(): Dimension {
                // Example: a 330-wide column gives a text width of 302. Before layout the column
                // width is 0, so 300 - 28 = 272 is used. The width never drops below 230.
                val width = (body.width.takeIf { it > 0 } ?: 300) - 28
                text.setSize(width.coerceAtLeast(230), Short.MAX_VALUE.toInt())
                return Dimension(300, heading.preferredSize.height + text.preferredSize.height + actions.preferredSize.height + 52)
            }
            /**
             * The card can grow to any width but never above its preferred height.
             */
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }.apply {
            background = Color(0xfff9f2); alignmentX = Component.LEFT_ALIGNMENT
            border = BorderFactory.createCompoundBorder(lineBorder(Color(0xe9cfa8), 16), EmptyBorder(12, 12, 12, 12))
            add(heading, BorderLayout.NORTH); add(text, BorderLayout.CENTER); add(actions, BorderLayout.SOUTH)
        }
    }
}
