package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextArea
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.state.DesktopController

private fun createPalParaSettingsPageTextField(value: String, hint: String = ""): JTextField {
    return JTextField(value).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        // The unbounded width lets BoxLayout stretch the field across the column, while the height
        // stays capped at 42.
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        font = palFont(13)
        putClientProperty("FlatLaf.style", "arc: 19; margin: 6,11,6,11")
        // The placeholder is set only for a non-blank hint.
        if (hint.isNotBlank()) putClientProperty("JTextField.placeholderText", hint)
    }
}

private fun createPalParaSettingsPageTextArea(value: String, rows: Int, height: Int): JTextArea {
    return JTextArea(value, rows, 30).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 16),
            BorderFactory.createEmptyBorder(9, 11, 9, 11)
        )
        // Same stretching as the text field, with the height capped by the caller.
        maximumSize = Dimension(Int.MAX_VALUE, height)
    }
}

private fun createPalParaSettingsPageFieldGroup(title: String, component: JComponent, hint: String = ""): JPanel {
    return JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        add(label(title, 11, PalColors.MUTED, bold = true).apply { alignmentX = Component.LEFT_ALIGNMENT })
        add(vGap(5))
        // BoxLayout offsets children whose alignmentX differs, so every child in the group is
        // left-aligned.
        component.alignmentX = Component.LEFT_ALIGNMENT
        add(component)
        if (hint.isNotBlank()) {
            add(vGap(4))
            add(wrapText(hint, 10, PalColors.MUTED, 2).apply { alignmentX = Component.LEFT_ALIGNMENT })
        }
    }
}

private fun createPalParaSettingsPageRefreshGenderIcon(
    genderIcon: JLabel,
    genderKeys: Array<String>,
    gender: JComboBox<String>
) {
    // genderKeys must be parallel to the combo's items and an item must be selected; a
    // selectedIndex of -1 throws here. Keys other than "male" and "female" fall back to the status
    // icon.
    genderIcon.icon = when (genderKeys[gender.selectedIndex]) {
        "male" -> ResourceImageIcon("palpara_gender_male.png", 40)
        "female" -> ResourceImageIcon("palpara_gender_female.png", 40)
        else -> ResourceImageIcon("palpara_status.png", 40)
    }
}

private fun createPalParaSettingsPageRefreshPublicationState(
    enabled: JCheckBox,
    publicationState: JLabel,
    consent: JCheckBox,
    initialDating: PalDatingProfile,
    save: Ref.ObjectRef<JButton>
) {
    val publishing = enabled.isSelected
    publicationState.text = if (publishing) {
        "Анкета будет доступна пользователям ПалПары после сохранения"
    } else {
        "Анкета скрыта; заполненный черновик останется в профиле"
    }
    publicationState.foreground = if (publishing) PalColors.GREEN else PalColors.MUTED
    // Consent can only be changed while publishing is selected.
    consent.isEnabled = publishing
    // Consent is cleared only when publishing is off and the stored profile was not published; a
    // profile that was already published keeps its consent tick.
    if (!publishing && !initialDating.enabled) consent.isSelected = false
    // The save button is created after this helper is wired up, so it is reached through a Ref;
    // calling this before the button is assigned throws.
    val button = save.element ?: throw UninitializedPropertyAccessException("lateinit property save has not been initialized")
    button.text = if (publishing) "Сохранить и опубликовать" else "Сохранить и отключить"
}

private fun renderDeviceSessionsResult(
    controller: DesktopController,
    panel: JPanel,
    success: Boolean,
    message: String?
) {
    if (success) {
        // A successful action reloads the sessions and redraws the panel; only failures show a
        // dialog.
        controller.loadDeviceSessions { updated, loadError ->
            renderDeviceSessions(panel, controller, updated, loadError)
        }
    } else {
        // A null message still opens the error dialog, with empty text.
        UiDialogs.showMessageDialog(panel, message.orEmpty(), "Сеанс не завершён", JOptionPane.ERROR_MESSAGE)
    }
}

private fun accountSecuritySetupChallenge(
    passwordField: JPasswordField,
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    // Wipe the copied password characters
    passwordField.password.fill('\u0000')
    if (challenge == null) {
        UiDialogs.showMessageDialog(parent, error.orEmpty(), "Защита не настроена", JOptionPane.ERROR_MESSAGE)
    } else showSecurityConfirmation(parent, challenge) { code, pin ->
        controller.confirmAccountSecuritySetup(challenge.id, code, pin) { success, message ->
            if (success) onDone()
            else UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
        }
    }
}

private fun disableAccountSecurityComplete(
    controller: DesktopController,
    currentPassword: String,
    onDone: () -> Unit,
    parent: Component,
    securityToken: String
) {
    controller.disableAccountSecurity(currentPassword, securityToken) { success, message ->
        if (success) onDone()
        else UiDialogs.showMessageDialog(parent, message.orEmpty(), "Защита не отключена", JOptionPane.ERROR_MESSAGE)
    }
}

private fun disableAccountSecurityCallback(
    parent: Component,
    controller: DesktopController,
    currentPassword: String,
    onDone: () -> Unit,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    if (challenge == null) {
        UiDialogs.showMessageDialog(parent, error.orEmpty(), "Защита не отключена", JOptionPane.ERROR_MESSAGE)
    } else if (!challenge.required) {
        // No confirmation is required, so the disable call goes ahead with an empty security
        // token.
        disableAccountSecurityComplete(controller, currentPassword, onDone, parent, "")
    } else showSecurityConfirmation(parent, challenge) { code, pin ->
        controller.confirmProtectedAction(challenge.id, code, pin) { securityToken, message ->
            if (securityToken == null) {
                UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
            } else disableAccountSecurityComplete(controller, currentPassword, onDone, parent, securityToken)
        }
    }
}

private fun revokeOtherSessionsComplete(
    controller: DesktopController,
    currentPassword: String,
    parent: JPanel,
    securityToken: String
) {
    controller.revokeOtherDeviceSessions(currentPassword, securityToken) { success, message ->
        if (success) {
            // On success the session list is reloaded and redrawn into the same panel instead of
            // showing a message.
            controller.loadDeviceSessions { updatedSessions, loadError ->
                renderDeviceSessions(parent, controller, updatedSessions, loadError)
            }
        } else {
            UiDialogs.showMessageDialog(parent, message.orEmpty(), "Сеансы не завершены", JOptionPane.ERROR_MESSAGE)
        }
    }
}

private fun revokeOtherSessionsCallback(
    parent: JPanel,
    controller: DesktopController,
    currentPassword: String,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    if (challenge == null) {
        UiDialogs.showMessageDialog(
            parent,
            error.orEmpty(),
            "Сеансы не завершены",
            JOptionPane.ERROR_MESSAGE
        )
    } else if (!challenge.required) {
        // No confirmation is required, so the other sessions are revoked with an empty security
        // token.
        revokeOtherSessionsComplete(controller, currentPassword, parent, "")
    } else showSecurityConfirmation(parent, challenge) { code, pin ->
        controller.confirmProtectedAction(challenge.id, code, pin) { securityToken, message ->
            if (securityToken == null) {
                UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
            } else revokeOtherSessionsComplete(controller, currentPassword, parent, securityToken)
        }
    }
}

private fun changePasswordComplete(
    controller: DesktopController,
    currentValue: String,
    nextValue: String,
    parent: Component,
    securityToken: String
) {
    controller.changePassword(currentValue, nextValue, securityToken) { success, message ->
        val result = if (success) "Пароль изменён. Остальные сеансы завершены." else message.orEmpty()
        // Success and failure share one dialog; only the text, title and message type change.
        UiDialogs.showMessageDialog(
            parent,
            result,
            if (success) "Готово" else "Пароль не изменён",
            if (success) JOptionPane.INFORMATION_MESSAGE else JOptionPane.ERROR_MESSAGE
        )
    }
}

private fun changePasswordTokenCallback(
    parent: Component,
    controller: DesktopController,
    currentValue: String,
    nextValue: String,
    token: String?,
    message: String?
) {
    // A null token means the code was not confirmed, so the password is not changed.
    if (token == null) {
        UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
    } else {
        changePasswordComplete(controller, currentValue, nextValue, parent, token)
    }
}
