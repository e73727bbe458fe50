/*
 * Builds a centered column with a logo, a heading, an explanatory text, a status label and two
 * buttons. The retry button calls controller.retryTransport, and the other button calls
 * forgetStoredSession. render must be called with each new snapshot to refresh the status text,
 * its color and whether the buttons are enabled.
 */
package drabenor.windows.swing

import java.awt.Dimension
import java.awt.GridBagLayout
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import drabenor.windows.model.TransportPhase
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

internal class SessionRecoveryPanel(
    private val controller: DesktopController,
) : JPanel(GridBagLayout()) {
    /**
     * This placeholder text shows only until the first render replaces it with
     * transportState.detail.
     */
    private val status = label("Восстанавливаем защищённое подключение…", 13, PalColors.MUTED)
    private val retry = primaryButton("Повторить подключение", controller::retryTransport)
    private val anotherAccount = flatButton("Войти под другим аккаунтом") {
        controller.forgetStoredSession()
    }

    init {
        background = PalColors.SURFACE
        val content = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // With default constraints, GridBagLayout centers this single child at its preferred
            // 460x390 size.
            preferredSize = Dimension(460, 390)
        }
        content.add(JLabel(loadLogo(112)).apply { alignmentX = CENTER_ALIGNMENT })
        content.add(vGap(22))
        content.add(label("Сеанс ПалКонт сохранён", 25, PalColors.DEEP_BLUE, true).apply {
            alignmentX = CENTER_ALIGNMENT
        })
        content.add(vGap(9))
        content.add(
            wrapText(
                "Повторно вводить логин и пароль не нужно. Приложение восстановит защищённый канал автоматически.",
                14,
                PalColors.MUTED,
                2,
            ).apply {
                preferredSize = Dimension(440, 48)
                // BoxLayout stretches children up to their maximum size, so capping it at the
                // preferred size keeps the text 440 wide.
                maximumSize = preferredSize
                alignmentX = CENTER_ALIGNMENT
            },
        )
        content.add(vGap(20))
        status.alignmentX = CENTER_ALIGNMENT
        content.add(status)
        content.add(vGap(22))
        retry.preferredSize = Dimension(300, 46)
        // This caps the button at 300x46, for the same BoxLayout reason.
        retry.maximumSize = retry.preferredSize
        retry.alignmentX = CENTER_ALIGNMENT
        content.add(retry)
        content.add(vGap(12))
        anotherAccount.alignmentX = CENTER_ALIGNMENT
        content.add(anotherAccount)
        add(content)
    }

    fun render(snapshot: DesktopSnapshot) {
        status.text = snapshot.transportState.detail
        // Only the BLOCKED phase uses DANGER; every other phase uses BLUE, not the initial MUTED
        // color.
        status.foreground = if (snapshot.transportState.phase == TransportPhase.BLOCKED) PalColors.DANGER else PalColors.BLUE
        // Both actions stay disabled while the snapshot is busy or initializing.
        retry.isEnabled = !snapshot.busy && !snapshot.initializing
        anotherAccount.isEnabled = !snapshot.busy && !snapshot.initializing
    }
}
