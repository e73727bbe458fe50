package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JProgressBar
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import kotlin.jvm.internal.Ref
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence
import drabenor.windows.data.WindowsUpdateCheckResult
import drabenor.windows.data.WindowsUpdateClient
import drabenor.windows.data.WindowsUpdateInfo
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/** Открытое окно обновления; не плодится при повторном открытии. */
private var activeWindowsUpdateDialog: JDialog? = null

/** Запрашивает текущий и новый пароль и запускает защищённую смену пароля. */
private fun showChangePasswordDialog(
    parent: Component,
    controller: DesktopController,
) {
    val current = JPasswordField(28)
    val next = JPasswordField(28)
    val repeat = JPasswordField(28)
    val content = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(current)
        add(vGap(11))
        add(label("Новый пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(next)
        add(vGap(11))
        add(label("Повторите новый пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(repeat)
    }
    if (
        UiDialogs.showConfirmDialog(
            parent,
            content,
            "Изменить пароль",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
        ) != JOptionPane.OK_OPTION
    ) {
        return
    }
    val currentValue = String(current.password)
    val nextValue = String(next.password)
    val repeatValue = String(repeat.password)
    current.password.fill('\u0000')
    next.password.fill('\u0000')
    repeat.password.fill('\u0000')
    // The mismatch is caught locally before any protected action starts.
    if (nextValue != repeatValue) {
        UiDialogs.showMessageDialog(
            parent,
            "Новые пароли не совпадают",
            "Пароль не изменён",
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    // The callback gets the security challenge and any delivery error, along with the entered
    // passwords, for the follow-up step.
    controller.startProtectedAction("change_password", currentValue) { challenge, deliveryError ->
        showChangePasswordDialog(
            parent,
            controller,
            currentValue,
            nextValue,
            challenge,
            deliveryError,
        )
    }
}

/** Просит код из письма и PIN и передаёт их в onConfirm. */
fun showSecurityConfirmation(
    parent: Component,
    challenge: PalAccountSecurityChallenge,
    onConfirm: (String, String) -> Unit,
) {
    val code = JTextField(8)
    val pin = JPasswordField(8)
    val content = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        // A blank masked address falls back to a generic wording.
        val target = challenge.maskedEmail.ifBlank { "резервную почту" }
        add(wrapText("Код отправлен на $target.", 12, PalColors.MUTED, 2))
        add(vGap(11))
        add(label("Код из письма", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(code)
        add(vGap(11))
        add(label("PIN из 4 цифр", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(pin)
    }
    val accepted = UiDialogs.showConfirmDialog(
        parent,
        content,
        "Подтверждение безопасности",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE,
    ) == JOptionPane.OK_OPTION
    // Values are read before the fields are cleared. This runs on cancel too, so the fields are
    // emptied either way.
    val enteredPin = pin.password
    val enteredCode = code.text.trim()
    pin.text = ""
    code.text = ""
    try {
        if (accepted) {
            onConfirm(enteredCode, String(enteredPin))
        }
    } finally {
        // The PIN array is zeroed even when onConfirm throws.
        enteredPin.fill('\u0000')
    }
}

/** Показывает состояние обновления, скачивает установщик с прогрессом и запускает его. */
fun showWindowsUpdateDialog(parent: Component, initialResult: WindowsUpdateCheckResult? = null) {
    // A dialog that is still displayable is brought forward instead of opening a second one. Once
    // disposed, it is no longer displayable.
    val activeDialog = activeWindowsUpdateDialog
    if (activeDialog != null && activeDialog.isDisplayable) {
        activeDialog.toFront()
        activeDialog.requestFocus()
        return
    }
    // Parent itself when it is a Window, otherwise its window ancestor. It may be null.
    val owner = parent as? Window ?: SwingUtilities.getWindowAncestor(parent)
    val dialog = secondaryDialog(parent, "Обновление ПалКонт", 500, 420, modal = true)
    // Registered before the close listener is attached. The listener clears it only if it still
    // points at this dialog.
    activeWindowsUpdateDialog = dialog.dialog
    val client = WindowsUpdateClient()
    val status = wrapText("Проверяю обновления…", 14, PalColors.INK, 1)
    val details = wrapText("Это может занять несколько секунд.", 13, PalColors.MUTED, 4)
    val progress = JProgressBar().apply {
        isVisible = false
        isStringPainted = true
        // Unbounded width lets BoxLayout stretch the bar across the body, while the height stays
        // capped at 22.
        maximumSize = Dimension(Int.MAX_VALUE, 22)
        alignmentX = Component.LEFT_ALIGNMENT
    }
    val available = Ref.ObjectRef<WindowsUpdateInfo?>()
    val installer = Ref.ObjectRef<File?>()
    val worker = Ref.ObjectRef<SwingWorker<*, *>?>()
    val primary = Ref.ObjectRef<JButton?>()
    dialog.body.add(JLabel(loadFullBrandLogo(176) as Icon).apply { alignmentX = Component.LEFT_ALIGNMENT })
    dialog.body.add(vGap(22))
    dialog.body.add(label("Обновление приложения", 20, PalColors.INK, true))
    dialog.body.add(vGap(10))
    dialog.body.add(status)
    dialog.body.add(vGap(8))
    dialog.body.add(details)
    dialog.body.add(vGap(18))
    dialog.body.add(progress)
    dialog.body.add(Box.createVerticalGlue())
    dialog.body.add(
        JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(outlinedButton("Закрыть") { dialog.dispose() })
            primary.element = primaryButton("Проверяю…") {
                // The primary button has three states. A downloaded installer gets launched, a
                // known update gets downloaded, and otherwise the check runs again.
                val ready = installer.element
                val update = available.element
                if (ready != null) {
                    runCatching {
                        // Inside runCatching, a missing update info turns into the failure message
                        // instead of an uncaught exception.
                        requireNotNull(update)
                        client.launchInstaller(ready, update).getOrThrow()
                    }.onSuccess {
                        dialog.dispose()
                        // Walks the owner chain to the first DrabeNorFrame so the app exits for the
                        // installer. If there is no such frame, it falls back to disposing the
                        // nearest owner.
                        generateSequence(owner) { it.owner }
                            .filterIsInstance<DrabeNorFrame>()
                            .firstOrNull()
                            ?.exitForInstaller()
                            ?: owner?.dispose()
                    }.onFailure {
                        status.text = it.message ?: "Не удалось открыть установщик"
                    }
                } else if (update != null) {
                    showWindowsUpdateDialogBeginDownload(
                        progress,
                        primary,
                        worker,
                        status,
                        client,
                        dialog,
                        installer,
                        details,
                        update,
                    )
                } else {
                    showWindowsUpdateDialogBeginCheck(
                        available,
                        installer,
                        progress,
                        primary,
                        details,
                        worker,
                        status,
                        client,
                        dialog,
                    )
                }
            }
            add(primary.element)
        },
    )
    dialog.dialog.addWindowListener(
        object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                // Interrupts a running check or download so it does not outlive the closed dialog.
                worker.element?.cancel(true)
                if (activeWindowsUpdateDialog === dialog.dialog) {
                    activeWindowsUpdateDialog = null
                }
            }
        },
    )
    // A result passed in from the caller skips the network check and is shown directly.
    if (initialResult == null) {
        showWindowsUpdateDialogBeginCheck(available, installer, progress, primary, details, worker, status, client, dialog)
    } else {
        showWindowsUpdateDialogShowResult(available, status, details, primary, initialResult)
    }
    dialog.open()
}

fun showProductDialog(
    parent: Component,
    controller: DesktopController,
    store: PalStore,
    product: PalStoreProduct,
) {
    val current = Ref.ObjectRef<DesktopSnapshot?>()
    // The listener is added and closed at once, so only a snapshot delivered during addListener is
    // captured. If none arrives, the dialog is not shown.
    controller.addListener { current.element = it }.close()
    val snapshot = current.element ?: return
    showStoreProductDialog(parent, controller, store, product, snapshot, {})
}

fun chooseAttachmentSaveTarget(parent: Component, attachmentName: String): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Сохранить файл"
        selectedFile = File(attachmentName)
    }
    // Null when the user cancels or closes the chooser.
    return if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
