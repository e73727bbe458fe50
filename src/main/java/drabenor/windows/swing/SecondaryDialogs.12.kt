package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Point

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JViewport
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities

import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.state.DesktopController

private fun openWindowsNotificationSettings(parent: Component) {
    // Only a failure to launch explorer.exe shows the fallback message; whether the settings page
    // actually opens is not checked.
    runCatching { ProcessBuilder("explorer.exe", "ms-settings:notifications").start() }
        .onFailure {
            UiDialogs.showMessageDialog(parent, "Откройте «Параметры Windows → Система → Уведомления».", "Настройки Windows", JOptionPane.INFORMATION_MESSAGE)
        }
}

fun settingsScroll(content: JPanel, transparent: Boolean = false): JScrollPane {
    val wrapper = ScrollableColumn()
    wrapper.add(content)
    return JScrollPane(wrapper).apply {
        border = null
        isOpaque = !transparent
        viewport.isOpaque = !transparent
        // A non-opaque viewport cannot use blit scrolling, which copies old pixels; simple mode
        // repaints the whole view on each scroll.
        if (transparent) viewport.scrollMode = JViewport.SIMPLE_SCROLL_MODE
        viewport.background = PalColors.SURFACE
        // Content must fit the width; it never scrolls sideways.
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = 18
        // Scroll back to the top the first time the pane becomes visible
        var firstShow = true
        addHierarchyListener { event ->
            if (firstShow && isShowing && event.changeFlags and java.awt.event.HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                firstShow = false
                // Deferred so it runs after the current event, once pending layout has been
                // applied; set earlier, the position could be moved again.
                SwingUtilities.invokeLater { viewport.viewPosition = Point(0, 0) }
            }
        }
    }
}

private fun renderDeviceSessions(
    panel: JPanel,
    controller: DesktopController,
    sessions: List<PalDeviceSession>?,
    error: String?
) {
    // The list is rebuilt from scratch on every call, so revalidate and repaint at the end are
    // required.
    panel.removeAll()
    when {
        // A null list means loading failed; a null error shows an empty label.
        sessions == null -> panel.add(label(error.orEmpty(), 12, PalColors.DANGER))
        sessions.isEmpty() -> panel.add(label("Других активных сеансов нет", 12, PalColors.MUTED))
        else -> {
            sessions.forEach { device ->
                val row = JPanel(BorderLayout(12, 0)).apply {
                    isOpaque = false
                    alignmentX = Component.LEFT_ALIGNMENT
                    // Caps row height in the vertical BoxLayout while letting it fill the width.
                    maximumSize = Dimension(Int.MAX_VALUE, 66)
                    border = BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE)
                }
                val details = JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    // A blank device name falls back to the platform name.
                    add(label(device.deviceName.ifBlank { platformName(device) }, 13, PalColors.INK, true))
                    add(label(
                        if (device.current) "Это устройство · ${platformName(device)}"
                        else "${platformName(device)} · активность ${device.lastSeenAt.orEmpty().ifBlank { "не указана" }}",
                        11,
                        if (device.current) PalColors.GREEN else PalColors.MUTED
                    ))
                }
                row.add(details, BorderLayout.CENTER)
                // The current device gets no revoke button.
                if (!device.current) row.add(flatButton("Завершить") {
                    if (confirmAction(panel, "Завершить сеанс?", "На выбранном устройстве потребуется войти снова.")) {
                        controller.revokeDeviceSession(device.id) { success, message ->
                            renderDeviceSessionsResult(controller, panel, success, message)
                        }
                    }
                }.apply { foreground = PalColors.DANGER }, BorderLayout.EAST)
                panel.add(row)
                panel.add(vGap(8))
            }
            // The bulk button appears only when at least one session other than the current one
            // exists.
            if (sessions.any { !it.current }) {
                panel.add(vGap(8))
                panel.add(outlinedButton("Завершить остальные сеансы") {
                    showRevokeOtherSessionsDialog(panel, controller)
                }.apply {
                    alignmentX = Component.LEFT_ALIGNMENT
                    maximumSize = Dimension(260, 40)
                    foreground = PalColors.DANGER
                })
            }
        }
    }
    panel.revalidate()
    panel.repaint()
}

/**
 * Matching ignores case; any other value shows as an unknown device.
 */
private fun platformName(device: PalDeviceSession): String = when (device.platform.lowercase()) {
    "windows" -> "Windows"
    "android" -> "Android"
    "ios" -> "iPhone или iPad"
    "macos" -> "macOS"
    "linux" -> "Linux"
    else -> "Неизвестное устройство"
}

private fun showAccountSecuritySetupDialog(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    val backupEmail = JTextField(28)
    val password = JPasswordField(28)
    val form = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Резервная почта", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(backupEmail)
        add(vGap(11))
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(password)
    }
    val result = UiDialogs.showConfirmDialog(
        parent, form, "Дополнительная защита", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
    )
    // Any result other than OK returns without contacting the controller.
    if (result != JOptionPane.OK_OPTION) return
    controller.startAccountSecuritySetup(backupEmail.text, String(password.password)) { challenge, message ->
        showAccountSecuritySetupResult(password, parent, controller, onDone, challenge, message)
    }
}

private fun showDisableAccountSecurityDialog(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    // The user confirms the action before being asked for the password.
    if (!confirmAction(
            parent,
            "Отключить дополнительную защиту?",
            "Критичные действия больше не будут подтверждаться резервной почтой и PIN."
        )
    ) return
    val password = JPasswordField(28)
    val form = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(password)
    }
    val result = UiDialogs.showConfirmDialog(
        parent, form, "Подтверждение отключения", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
    )
    if (result != JOptionPane.OK_OPTION) return
    val passwordChars = password.password
    val passwordValue = String(passwordChars)
    // getPassword hands back a char copy; it is zeroed once the String is built, but the String
    // itself still goes to the controller and the result callback.
    passwordChars.fill('\u0000')
    controller.startProtectedAction("security_settings", passwordValue) { challenge, message ->
        showDisableAccountSecurityResult(parent, controller, passwordValue, onDone, challenge, message)
    }
}

private fun showRevokeOtherSessionsDialog(parent: JPanel, controller: DesktopController) {
    if (!confirmAction(
            parent,
            "Завершить остальные сеансы?",
            "ПалКонт отключит аккаунт на всех устройствах, кроме текущего."
        )
    ) return
    val password = JPasswordField(28)
    val form = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(password)
    }
    val result = UiDialogs.showConfirmDialog(
        parent, form, "Завершение сеансов", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
    )
    if (result != JOptionPane.OK_OPTION) return
    val passwordChars = password.password
    val passwordValue = String(passwordChars)
    passwordChars.fill('\u0000')
    controller.startProtectedAction("revoke_sessions", passwordValue) { challenge, message ->
        showRevokeOtherSessionsResult(parent, controller, passwordValue, challenge, message)
    }
}
