package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import kotlin.jvm.internal.Ref
import drabenor.windows.data.SavedDesktopAccount
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalUser
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

private fun showAccountSwitcherDialogRender(
    latest: Ref.ObjectRef<DesktopSnapshot>,
    add: JButton,
    error: JLabel,
    renderKey: Ref.ObjectRef<Any?>,
    rows: JPanel,
    controller: DesktopController,
    dialog: SecondaryDialog,
    parent: Component,
    value: DesktopSnapshot,
) {
    // Popup actions read this reference, so they see the newest snapshot rather than the one their
    // row was built from.
    latest.element = value
    // The add button is shown only while fewer than two accounts are saved.
    add.isVisible = value.savedAccounts.size < 2
    add.isEnabled = !value.busy
    error.text = value.errorMessage.orEmpty()
    // Rows are rebuilt only when the accounts, the signed-in user or the busy state change.
    val key = listOf(value.savedAccounts, value.session?.user, value.busy)
    // List equality compares element by element, so an unchanged snapshot leaves the existing rows
    // and their state in place.
    if (renderKey.element == key) return
    renderKey.element = key
    rows.removeAll()
    // The signed-in account is listed first.
    value.savedAccounts.sortedByDescending<SavedDesktopAccount, Boolean> { it.userId == value.session?.user?.id }
        .forEach { account ->
            val current = account.userId == value.session?.user?.id
            val row = ConversationButton {
                // Busy is re-read from the controller at click time, because the captured snapshot
                // may be out of date.
                if (!current && !controller.busy) {
                    dialog.dispose()
                    controller.switchAccount(account.userId)
                }
            }.apply {
                holdForMenu = true
                isEnabled = !value.busy
                selectedConversation = current
                layout = BorderLayout(11, 0)
                preferredSize = Dimension(420, 66)
                maximumSize = Dimension(Int.MAX_VALUE, 66)
                // Only the current account has a loaded user for a real avatar. Other accounts get
                // a generated one keyed by user id.
                val avatarUser = if (current) value.session?.user else null
                val avatar = avatarUser?.let {
                    userAvatarIcon(controller, it, 44)
                } ?: AvatarIcon(account.displayName.ifBlank { account.handle }, size = 44, avatarKey = "account:${account.userId}")
                add(JLabel(avatar), BorderLayout.WEST)
                val text = JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(account.displayName.ifBlank { "@${account.handle}" }, 14, PalColors.INK, bold = true))
                    add(vGap(3))
                    // Only one leading "@" is removed after trimming, so " @bob " shows as "@bob".
                    add(rawLabel("@${account.handle.trim().removePrefix("@")}", 11, PalColors.MUTED))
                }
                add(text, BorderLayout.CENTER)
                if (current) add(label("Текущий", 10, PalColors.BLUE, bold = true), BorderLayout.EAST)
                popupActions = {
                    showAccountSwitcherDialog_render_lambda_4_1_3(controller, latest, account, dialog, parent, error, add)
                }
            }
            rows.add(row)
            rows.add(vGap(5))
        }
    rows.revalidate()
    rows.repaint()
}

// region Add account

private fun showAddDesktopAccountDialogBeginLogin(handle: JTextField, password: JPasswordField, error: JLabel, submit: Ref.ObjectRef<JButton>, controller: DesktopController, dialog: SecondaryDialog) {
    // For example, " @bob " becomes "bob" before the length check.
    val normalizedHandle = handle.text.trim().removePrefix("@")
    // A handle under 3 characters or a password under 8 gets the same generic prompt.
    if (normalizedHandle.length < 3 || password.password.size < 8) {
        error.text = "Введите DrabeNor ID и пароль"
        return
    }
    // Submit stays disabled until the login callback runs, which blocks a second login while one
    // is in flight. It is re-enabled only on failure.
    submit.element.isEnabled = false
    submit.element.text = "Вхожу…"
    error.text = " "
    controller.login(normalizedHandle, String(password.password)) { success, message ->
        showAddDesktopAccountDialogBeginLogin_lambda_0(dialog, submit, error, password, success, message)
    }
}

private fun showAddDesktopAccountDialogBeginLogin_lambda_0(dialog: SecondaryDialog, submit: Ref.ObjectRef<JButton>, error: JLabel, password: JPasswordField, success: Boolean, message: String?) {
    if (success) {
        dialog.dispose()
    } else {
        submit.element.isEnabled = true
        submit.element.text = "Войти и добавить"
        error.text = message ?: "Не удалось добавить аккаунт"
        // After a failed login the password is selected so it can be retyped straight away.
        password.selectAll()
        password.requestFocusInWindow()
    }
}

// endregion

// region Settings dialog

private fun showSettingsDialog_lambda_3_5_0(saveProfile: Ref.ObjectRef<JButton>, showSubscriptions: PalSwitch, profileStatus: JLabel, currentUser: Ref.ObjectRef<PalUser>, controller: DesktopController, success: Boolean, error: String?) {
    // The controls are re-enabled whether the save succeeded or failed.
    saveProfile.element.isEnabled = true
    showSubscriptions.isEnabled = true
    profileStatus.foreground = if (success) PalColors.GREEN else PalColors.DANGER
    profileStatus.text = if (success) "Профиль сохранён" else error.orEmpty()
    // If the session has no user, the previously shown user is kept.
    if (success) currentUser.element = controller.session?.user ?: currentUser.element
}

private fun showSettingsDialog_renderPasskeys_lambda_12_0_1_1(dialog: SecondaryDialog, success: Boolean, error: String?) {
    if (!success) {
        UiDialogs.showMessageDialog(dialog.dialog, error.orEmpty(), "Passkey не удалён", JOptionPane.ERROR_MESSAGE)
    }
}

private fun showSettingsDialog_lambda_16_1_2_finishVisibility(wantedMentions: String, currentUser: Ref.ObjectRef<PalUser>, controller: DesktopController, dialog: SecondaryDialog, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, saved: Boolean, failure: String?) {
    // Mentions are sent only when everything before succeeded and the choice differs from the
    // user's stored value; otherwise the earlier result is reported as is.
    if (saved && wantedMentions != currentUser.element.externalMentions) {
        controller.updateExternalMentions(wantedMentions) { success, error ->
            showSettingsDialog_lambda_16_1_finish(dialog, controller, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, currentUser, success, error)
        }
    } else {
        showSettingsDialog_lambda_16_1_finish(dialog, controller, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, currentUser, saved, failure)
    }
}

private fun showSettingsDialog_lambda_16_1_2(searchChanged: Boolean, controller: DesktopController, wantedSearch: Boolean, wantedMentions: String, currentUser: Ref.ObjectRef<PalUser>, dialog: SecondaryDialog, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, success: Boolean, error: String?) {
    // Saves run in a chain: search visibility is sent only after the previous save succeeded and
    // the value changed, and external mentions only after that.
    if (success && searchChanged) {
        controller.updateGlobalSearchVisibility(wantedSearch) { visibleSaved, visibilityError ->
            showSettingsDialog_lambda_16_1_2_0(wantedMentions, currentUser, controller, dialog, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, visibleSaved, visibilityError)
        }
    } else {
        showSettingsDialog_lambda_16_1_2_finishVisibility(wantedMentions, currentUser, controller, dialog, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, success, error)
    }
}

private fun showSettingsDialog_lambda_16_1_2_0(wantedMentions: String, currentUser: Ref.ObjectRef<PalUser>, controller: DesktopController, dialog: SecondaryDialog, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, visibleSaved: Boolean, visibilityError: String?) {
    // On failure the message says the call and copy settings were already saved, so the user knows
    // only visibility is out of date.
    showSettingsDialog_lambda_16_1_2_finishVisibility(wantedMentions, currentUser, controller, dialog, snapshot, savePrivacy, externalMentions, globalSearch, contentCopy, outsideCalls, privacyStatus, visibleSaved, if (visibleSaved) null else "Звонки и копирование сохранены. Видимость профиля не обновлена: ${visibilityError.orEmpty()}")
}

private fun showSettingsDialog_lambda_16_1_finish(dialog: SecondaryDialog, controller: DesktopController, snapshot: DesktopSnapshot, savePrivacy: Ref.ObjectRef<JButton>, externalMentions: JComboBox<String>, globalSearch: JCheckBox, contentCopy: JCheckBox, outsideCalls: JCheckBox, privacyStatus: JLabel, currentUser: Ref.ObjectRef<PalUser>, success: Boolean, error: String?) {
    // Callbacks can arrive after the dialog is closed or the account is switched, so results are
    // applied only while the dialog is still displayable and the session token matches the one
    // this dialog was opened with.
    if (dialog.dialog.isDisplayable && controller.session?.token == snapshot.session?.token) {
        savePrivacy.element.isEnabled = true
        externalMentions.isEnabled = true
        listOf(globalSearch, contentCopy, outsideCalls).forEach { it.isEnabled = true }
        privacyStatus.foreground = if (success) PalColors.GREEN else PalColors.DANGER
        privacyStatus.text = if (success) "Настройки сохранены" else error.orEmpty()
        currentUser.element = controller.session?.user ?: currentUser.element
    }
}

// endregion
