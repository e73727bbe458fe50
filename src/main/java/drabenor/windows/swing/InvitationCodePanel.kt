/*
 * Shows an invitation code as a QR panel with a status line and four buttons, all driven by a
 * single render call. Whether a code is present decides if the QR is visible and whether copy,
 * share and reset are enabled. The constructor stacks the pieces in one column and immediately
 * renders the loading state, so retry starts hidden and the other buttons start disabled.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.JPanel
import drabenor.windows.model.PalConversationInviteCode

class InvitationCodePanel(title: String) : ScrollableColumn() {
    val qr = JPanel(BorderLayout()).apply {
        isOpaque = false
        preferredSize = Dimension(300, 300)
        maximumSize = Dimension(Int.MAX_VALUE, 300)
    }
    val status = uiBodyText("", 13)
    val copy = flatButton("Копировать QR-код") { }
    val share = flatButton("Поделиться") { }
    val reset = flatButton("Создать новый код") { }
    val retry = flatButton("Повторить") { }
    /**
     * Only render changes this, so it always matches what the panel currently shows.
     */
    var code: PalConversationInviteCode? = null
        private set

    init {
        add(ContentBodyText(title, 20))
        add(vGap(12))
        add(qr)
        add(vGap(12))
        add(status)
        add(copy)
        add(share)
        add(reset)
        add(retry)
        // Giving every child the same left alignment keeps the column's rows flush on one edge.
        components.filterIsInstance<JComponent>().forEach { it.alignmentX = LEFT_ALIGNMENT }
        render(null, loading = true)
    }

    fun render(value: PalConversationInviteCode?, loading: Boolean = false, error: String? = null) {
        code = value
        // Clearing first keeps at most one DeviceQrPanel inside qr across repeated renders.
        qr.removeAll()
        if (value != null) {
            qr.add(DeviceQrPanel(value.url, "Приглашение в чат или канал"))
        }
        qr.isVisible = value != null
        // Loading wins over a present code, and error text is used only with no code; render(null)
        // with no error shows the fallback message.
        status.text = when {
            loading -> "Загружаем…"
            value != null -> "Любой, у кого есть этот код или ссылка, сможет вступить."
            else -> error ?: "Не удалось открыть приглашение"
        }
        copy.isEnabled = value != null
        share.isEnabled = value != null
        reset.isEnabled = value != null
        // Retry appears only after a finished attempt that produced no code.
        retry.isVisible = !loading && value == null
        revalidate()
        repaint()
    }
}
