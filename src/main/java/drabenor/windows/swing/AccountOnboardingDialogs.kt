/*
 * Builds a Swing account-recovery dialog and wires it to DesktopController callbacks. The request
 * button starts either an external phone-provider verification or a server recovery challenge, and
 * stores the result in local variables that finish() reads later. Finishing checks the challenge
 * and the new password, then confirms a code or polls status, exchanges the returned verification
 * token for a password reset, and closes the dialog on success. Phone methods load after the
 * dialog is shown and are appended after the e-mail entry, so a combo index maps onto the method
 * list offset by one.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.net.URI

import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JTextField

import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PalAccountRecoveryChallenge
import drabenor.windows.model.PalPhoneVerificationChallenge
import drabenor.windows.model.PalPhoneVerificationMethod
import drabenor.windows.model.PalVerificationConfirmation
import drabenor.windows.state.DesktopController

/**
 * The local vars below are captured and changed by the button callbacks, so they act as the
 * dialog's shared state while it is open.
 */
fun showRecoveryDialog(parent: Component, controller: DesktopController) {
    val shell = secondaryDialog(parent, "Восстановление доступа", 610, 650)
    val handle = formField("ПалКонт ID")
    // Stays empty until loadPhoneVerificationMethods answers; while it is empty,
    // selectedPhoneMethod always returns null.
    var phoneMethods = emptyList<PalPhoneVerificationMethod>()
    // Starts with only the e-mail entry so the dialog is usable before phone methods arrive; the
    // height cap stops BoxLayout from stretching it vertically.
    val contactKind = JComboBox(arrayOf("Электронная почта")).localizeChoices().apply { maximumSize = Dimension(Int.MAX_VALUE, 42) }
    val contact = formField("Подтверждённый контакт")
    val code = formField("Код подтверждения")
    val password = passwordField("Новый пароль")
    val repeatedPassword = passwordField("Повторите новый пароль")
    val status = label("Запрос не раскрывает, существует ли указанный аккаунт.", 12, PalColors.MUTED)
    var challenge: PalAccountRecoveryChallenge? = null
    var providerChallenge: PalPhoneVerificationChallenge? = null
    var verificationToken = ""

    // lateinit lets the request handler pass complete, which is created further down, to setBusy.
    lateinit var request: JButton
    lateinit var complete: JButton
    request = outlinedButton("Получить подтверждение") {
        if (handle.text.isBlank() || contact.text.isBlank()) {
            status.foreground = PalColors.DANGER
            status.text = "Введите ПалКонт ID и подтверждённый контакт"
            return@outlinedButton
        }
        // Both buttons stay disabled until a callback answers, so requests cannot overlap.
        setBusy(request, complete, true)
        // Clearing old results means a failed new request makes finish() report that no
        // confirmation exists, instead of reusing a stale challenge.
        verificationToken = ""
        challenge = null
        providerChallenge = null
        // Any phone method except call_sms uses the provider flow; call_sms and e-mail fall
        // through to startAccountRecovery. Example: with methods [A, call_sms] and index 2
        // selected, the method is call_sms, so contact type phone is sent below.
        selectedPhoneMethod(phoneMethods, contactKind)?.takeIf { it.id != "call_sms" }?.let { method ->
            controller.startPhoneProviderVerification(method.id, contact.text, "recovery", handle.text) { value, error ->
                setBusy(request, complete, false)
                if (value == null) {
                    status.foreground = PalColors.DANGER; status.text = error ?: "Не удалось начать восстановление"
                    return@startPhoneProviderVerification
                }
                providerChallenge = value
                status.foreground = PalColors.GREEN
                status.text = "Подтвердите номер ${value.maskedPhone} в ${method.title}, затем вернитесь и нажмите «Подтвердить и войти»"
                // After the provider page opens, the user returns and presses the finish button,
                // which polls status when the code field is blank.
                value.actionUrl?.let { parent.openPhoneVerificationProvider(it, status) }
            }
            return@outlinedButton
        }
        controller.startAccountRecovery(handle.text, if (selectedPhoneMethod(phoneMethods, contactKind) == null) "email" else "phone", contact.text) { value, error ->
            setBusy(request, complete, false)
            if (value == null) {
                status.foreground = PalColors.DANGER; status.text = error ?: "Не удалось начать восстановление"
                return@startAccountRecovery
            }
            challenge = value
            status.foreground = PalColors.GREEN
            // A server message takes priority; otherwise a callTo number means confirmation is
            // done by calling, so the code may stay blank; failing both, the masked contact is
            // shown.
            status.text = value.message.ifBlank {
                value.callTo?.takeIf { it.isNotBlank() }?.let { "Позвоните на ${value.callTo}; код можно оставить пустым" }
                    ?: "Подтверждение отправлено: ${value.maskedContact}"
            }
            code.requestFocusInWindow()
        }
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 40) }

    // Checks run in order (challenge present, password of at least eight characters, both entries
    // equal), and only the first failing rule is reported.
    fun finish() {
        val current = challenge
        val currentProvider = providerChallenge
        val firstPassword = String(password.password)
        val secondPassword = String(repeatedPassword.password)
        when {
            current == null && currentProvider == null -> { status.foreground = PalColors.DANGER; status.text = "Сначала получите подтверждение" }
            firstPassword.length < 8 -> { status.foreground = PalColors.DANGER; status.text = "Новый пароль должен содержать не менее восьми символов" }
            firstPassword != secondPassword -> { status.foreground = PalColors.DANGER; status.text = "Пароли не совпадают" }
            else -> {
                setBusy(request, complete, true)
                // Shared continuation for every confirmation path: a null confirmation re-enables
                // the buttons, otherwise the token goes with the new password and the dialog
                // closes only if the reset succeeds.
                val verified: (PalVerificationConfirmation?, String?) -> Unit = { confirmation, error ->
                    if (confirmation == null) {
                        setBusy(request, complete, false); status.foreground = PalColors.DANGER; status.text = error ?: "Подтверждение не завершено"
                    } else {
                        verificationToken = confirmation.verificationToken
                        controller.resetAccountPassword(verificationToken, firstPassword) { success, resetError ->
                            if (success) shell.dispose() else {
                                setBusy(request, complete, false); status.foreground = PalColors.DANGER; status.text = resetError ?: "Не удалось изменить пароль"
                            }
                        }
                    }
                }
                when {
                    // A provider challenge is checked first; a blank code polls its status,
                    // otherwise the code is confirmed.
                    currentProvider != null -> if (code.text.isBlank()) controller.phoneVerificationStatus(currentProvider.id, verified) else controller.confirmPhoneVerification(currentProvider.id, code.text, verified)
                    // current cannot be null here because the outer check rejects both being null.
                    // E-mail always needs a code, so a blank one re-enables the buttons and stops.
                    requireNotNull(current).contactType == "email" -> if (code.text.isBlank()) { setBusy(request, complete, false); status.foreground = PalColors.DANGER; status.text = "Введите код из письма" } else controller.confirmEmailVerification(current.id, code.text, verified)
                    // For a server phone challenge a blank code polls status, which matches the
                    // callTo case.
                    code.text.isBlank() -> controller.phoneVerificationStatus(current.id, verified)
                    else -> controller.confirmPhoneVerification(current.id, code.text, verified)
                }
            }
        }
    }

    // Assigned before the dialog opens, so the lateinit is set before any click can reach the
    // request handler.
    complete = primaryButton("Подтвердить и войти") { finish() }.apply { maximumSize = Dimension(Int.MAX_VALUE, 46) }
    // Components stack top to bottom; the vertical glue pushes the finish button to the bottom.
    shell.body.add(label("Вернуть доступ к аккаунту", 23, PalColors.INK, bold = true))
    shell.body.add(vGap(7))
    shell.body.add(wrapText("После восстановления потребуется снова войти на других устройствах.", 13, PalColors.MUTED, 2))
    shell.body.add(vGap(18))
    shell.body.add(fieldLabel("ПалКонт ID")); shell.body.add(vGap(5)); shell.body.add(handle)
    shell.body.add(vGap(11)); shell.body.add(fieldLabel("Способ подтверждения")); shell.body.add(vGap(5)); shell.body.add(contactKind)
    shell.body.add(vGap(11)); shell.body.add(fieldLabel("Контакт")); shell.body.add(vGap(5)); shell.body.add(contact)
    shell.body.add(vGap(9)); shell.body.add(request)
    shell.body.add(vGap(13)); shell.body.add(fieldLabel("Код")); shell.body.add(vGap(5)); shell.body.add(code)
    shell.body.add(vGap(11)); shell.body.add(fieldLabel("Новый пароль")); shell.body.add(vGap(5)); shell.body.add(password)
    shell.body.add(vGap(11)); shell.body.add(fieldLabel("Повтор пароля")); shell.body.add(vGap(5)); shell.body.add(repeatedPassword)
    shell.body.add(vGap(15)); shell.body.add(status); shell.body.add(Box.createVerticalGlue()); shell.body.add(complete)

    // If the dialog was closed before the answer arrives, the result is ignored.
    shell.openAfterShown {
        controller.loadPhoneVerificationMethods { capabilities, error ->
            if (!shell.dialog.isDisplayable) return@loadPhoneVerificationMethods
            // A null answer or disabled capabilities leave only the e-mail entry.
            phoneMethods = capabilities?.takeIf { it.enabled }?.methods.orEmpty()
            // Rebuilding the items resets the selection to e-mail, so an earlier phone choice is
            // lost.
            contactKind.removeAllItems()
            contactKind.addItem("Электронная почта")
            phoneMethods.forEach { contactKind.addItem(it.title) }
            contactKind.selectedIndex = 0
            // An error is shown only when no capabilities came back; disabled capabilities produce
            // no message.
            if (capabilities == null && !error.isNullOrBlank()) {
                status.foreground = PalColors.DANGER
                status.text = "Способы подтверждения телефона пока недоступны: $error"
            }
        }
    }
}

// Only https links with a host or tel: links with an international number are opened.
private fun Component.openPhoneVerificationProvider(rawUrl: String, status: JLabel) {
    // A malformed URI throws inside runCatching and is treated like a rejected one.
    val uri = runCatching { URI(rawUrl.trim()) }.getOrNull()?.takeIf {
        (it.scheme.equals("https", ignoreCase = true) && !it.host.isNullOrBlank()) ||
            (it.scheme.equals("tel", ignoreCase = true) && Regex("^\\+[1-9][0-9]{7,14}$").matches(it.schemeSpecificPart.orEmpty()))
    }
    if (uri == null) {
        status.foreground = PalColors.DANGER
        status.text = "Сервис подтверждения вернул некорректную ссылку"
        return
    }
    // Missing Desktop support and any exception from browse both end in the same status message.
    val opened = runCatching {
        if (!Desktop.isDesktopSupported()) error("Системное открытие ссылок недоступно")
        Desktop.getDesktop().browse(uri)
    }
    if (opened.isFailure) {
        status.foreground = PalColors.DANGER
        status.text = "Не удалось открыть сервис подтверждения"
        requestFocusInWindow()
    }
}

/**
 * The placeholder and style keys are FlatLaf client properties; unlimited width with a fixed
 * height lets BoxLayout stretch fields only horizontally.
 */
private fun formField(placeholder: String): JTextField = JTextField().apply {
    maximumSize = Dimension(Int.MAX_VALUE, 42); preferredSize = Dimension(440, 42); font = palFont(13)
    putClientProperty("JTextField.placeholderText", placeholder); putClientProperty("FlatLaf.style", "arc: 16; margin: 6,10,6,10")
}

/**
 * Same sizing and styling as formField, for masked input.
 */
private fun passwordField(placeholder: String): JPasswordField = JPasswordField().apply {
    maximumSize = Dimension(Int.MAX_VALUE, 42); preferredSize = Dimension(440, 42); font = palFont(13)
    putClientProperty("JTextField.placeholderText", placeholder); putClientProperty("FlatLaf.style", "arc: 16; margin: 6,10,6,10")
}

private fun fieldLabel(value: String): JLabel = label(value, 12, PalColors.MUTED, true)

/**
 * Returns null for the e-mail entry (index 0 gives -1), for no selection (-1 gives -2) and for any
 * index past the list. Example: index 2 maps to phoneMethods[1].
 */
private fun selectedPhoneMethod(
    phoneMethods: List<PalPhoneVerificationMethod>,
    contactKind: JComboBox<String>,
): PalPhoneVerificationMethod? {
    // The first choice is e-mail; phone methods follow it.
    val index = contactKind.selectedIndex - 1
    return phoneMethods.getOrNull(index)
}

/**
 * Toggles both buttons together; true disables them.
 */
private fun setBusy(request: JButton, complete: JButton, value: Boolean) {
    request.isEnabled = !value
    complete.isEnabled = !value
}
