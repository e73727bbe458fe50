package drabenor.windows.swing

import java.awt.Component
import java.awt.Window
import java.io.File
import javax.swing.JButton
import javax.swing.JOptionPane
import javax.swing.JProgressBar
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import kotlin.jvm.internal.Ref
import drabenor.windows.data.WindowsUpdateCheckResult
import drabenor.windows.data.WindowsUpdateClient
import drabenor.windows.data.WindowsUpdateInfo
import drabenor.windows.data.WindowsUpdateProgress
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

// Password change: sends the confirmation code and PIN for the pending security challenge.
private fun confirmPasswordChangeChallenge(
    controller: DesktopController,
    challenge: PalAccountSecurityChallenge,
    parent: Component,
    currentValue: String,
    nextValue: String,
    code: String,
    pin: String
) {
    // The result callback receives the token and message from the confirmation.
    controller.confirmProtectedAction(challenge.id, code, pin) { token: String, message: String ->
        onPasswordChangeResult(parent, controller, currentValue, nextValue, token, message)
    }
}

// Password change: either completes right away or asks for a security confirmation first.
private fun handlePasswordChangeChallenge(
    parent: Component,
    controller: DesktopController,
    currentValue: String,
    nextValue: String,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    // A null challenge means the request failed; the error is shown, or an empty message when none
    // was given.
    if (challenge == null) {
        UiDialogs.showMessageDialog(parent, error ?: "", "Пароль не изменён", JOptionPane.ERROR_MESSAGE)
        return
    }
    if (!challenge.required) {
        // When no confirmation is required the change completes with an empty token.
        completePasswordChange(controller, currentValue, nextValue, parent, "")
    } else {
        showSecurityConfirmation(parent, challenge) { code, pin ->
            confirmPasswordChangeChallenge(controller, challenge, parent, currentValue, nextValue, code, pin)
        }
    }
}

private fun updateDialogOwner(window: Window): Window? = window.owner

// Mirrors the lateinit access of the dialog's primary button.
private fun Ref.ObjectRef<JButton>.requireButton(): JButton =
    element ?: throw UninitializedPropertyAccessException("lateinit property primary has not been initialized")

private fun setUpdateWorking(status: JTextArea, primary: Ref.ObjectRef<JButton>, message: String) {
    status.text = message
    primary.requireButton().isEnabled = false
}

private fun showUpdateCheckResult(
    available: Ref.ObjectRef<WindowsUpdateInfo?>,
    status: JTextArea,
    details: JTextArea,
    primary: Ref.ObjectRef<JButton>,
    result: WindowsUpdateCheckResult
) {
    when (result) {
        is WindowsUpdateCheckResult.Available -> {
            available.element = result.info
            status.text = if (result.info.mandatory) {
                "Необходимо обновить ПалКонт до версии ${result.info.versionName}."
            } else {
                "Доступна новая версия ПалКонт ${result.info.versionName}."
            }
            val releaseNotes = result.info.releaseNotes
            // Blank release notes are omitted; otherwise a blank line separates them from the
            // size.
            val notes = releaseNotes.takeIf { it.isNotBlank() }?.let { "\n\n$it" } ?: ""
            details.text = "Размер: ${formatFileSize(result.info.size)}$notes"
            primary.requireButton().text = "Скачать обновление"
            primary.requireButton().isEnabled = true
        }
        is WindowsUpdateCheckResult.Current -> {
            status.text = "У вас последняя версия ПалКонт ${result.versionName}."
            details.text = "Обновление пока не требуется."
            primary.requireButton().text = "Проверить снова"
            primary.requireButton().isEnabled = true
        }
        is WindowsUpdateCheckResult.Error -> {
            status.text = result.message
            details.text = "Можно повторить проверку. Текущая версия приложения продолжит работать."
            primary.requireButton().text = "Повторить"
            primary.requireButton().isEnabled = true
        }
    }
}

private fun beginUpdateCheck(
    available: Ref.ObjectRef<WindowsUpdateInfo?>,
    installer: Ref.ObjectRef<File?>,
    progress: JProgressBar,
    primary: Ref.ObjectRef<JButton>,
    details: JTextArea,
    worker: Ref.ObjectRef<SwingWorker<*, *>?>,
    status: JTextArea,
    client: WindowsUpdateClient,
    dialog: SecondaryDialog
) {
    // Clears the previous offer and downloaded installer so a repeated check cannot reuse stale
    // results.
    available.element = null
    installer.element = null
    progress.isVisible = false
    primary.requireButton().text = "Проверяю…"
    // Disables the primary button until done() re-enables it, so a second click cannot start
    // another worker while one is running.
    setUpdateWorking(status, primary, "Проверяю обновления…")
    details.text = "Это может занять несколько секунд."
    worker.element = object : SwingWorker<WindowsUpdateCheckResult, Unit>() {
        override fun doInBackground(): WindowsUpdateCheckResult = client.check()

        override fun done() {
            // Ignore results once the worker was cancelled or the dialog is gone.
            if (isCancelled || !dialog.dialog.isDisplayable) return
            val result = runCatching { get() as WindowsUpdateCheckResult }.getOrElse {
                // get() wraps a failure from doInBackground in another exception, so the cause's
                // message is preferred over the wrapper's.
                WindowsUpdateCheckResult.Error(it.cause?.message ?: it.message ?: "Не удалось проверить обновление")
            }
            showUpdateCheckResult(available, status, details, primary, result)
        }
    }.also { it.execute() }
}

private fun beginUpdateDownload(
    progress: JProgressBar,
    primary: Ref.ObjectRef<JButton>,
    worker: Ref.ObjectRef<SwingWorker<*, *>?>,
    status: JTextArea,
    client: WindowsUpdateClient,
    dialog: SecondaryDialog,
    installer: Ref.ObjectRef<File?>,
    details: JTextArea,
    info: WindowsUpdateInfo
) {
    progress.isVisible = true
    // A size of zero or less means the length is unknown, so the bar stays indeterminate until a
    // progress report brings a positive total.
    progress.isIndeterminate = info.size <= 0L
    progress.value = 0
    progress.string = "Подготовка загрузки…"
    primary.requireButton().text = "Загрузка…"
    setUpdateWorking(status, primary, "Загружаю ПалКонт ${info.versionName}…")
    worker.element = object : SwingWorker<File, Unit>() {
        // A failed download is rethrown by getOrThrow, so done() sees it as an exception from
        // get().
        override fun doInBackground(): File = client.download(info) { value: WindowsUpdateProgress ->
            SwingUtilities.invokeLater {
                if (!dialog.dialog.isDisplayable) return@invokeLater
                if (value.totalBytes > 0L) {
                    progress.isIndeterminate = false
                    progress.maximum = 1000
                    // Scales progress to 0..1000 in Long arithmetic, and downloaded bytes are
                    // capped at the total so the bar never passes 1000; for example 512 of 2048
                    // bytes gives 512 * 1000 / 2048 = 250.
                    progress.value = (value.downloadedBytes.coerceAtMost(value.totalBytes) * 1000 / value.totalBytes).toInt()
                    progress.string = "${formatFileSize(value.downloadedBytes)} из ${formatFileSize(value.totalBytes)}"
                } else {
                    progress.string = formatFileSize(value.downloadedBytes)
                }
            }
        }.getOrThrow()

        override fun done() {
            // Ignore results once the worker was cancelled or the dialog is gone.
            if (isCancelled || !dialog.dialog.isDisplayable) return
            runCatching { get() as File }
                .onSuccess { file ->
                    installer.element = file
                    // Maximum and value both set to 1 show a full bar regardless of the earlier
                    // scale.
                    progress.isIndeterminate = false
                    progress.maximum = 1
                    progress.value = 1
                    progress.string = "Готово к установке"
                    status.text = "ПалКонт ${info.versionName} готов к установке."
                    details.text = "Для установки ПалКонт закроется. Ваши профили и сохранённые данные останутся на компьютере."
                    primary.requireButton().text = "Установить"
                    primary.requireButton().isEnabled = true
                }
                .onFailure { error ->
                    status.text = error.cause?.message ?: error.message ?: "Не удалось загрузить обновление"
                    details.text = "Загрузка продолжится после повторной попытки."
                    primary.requireButton().text = "Повторить"
                    primary.requireButton().isEnabled = true
                }
        }
    }.also { it.execute() }
}

private fun storeProductSnapshot(current: Ref.ObjectRef<DesktopSnapshot>, snapshot: DesktopSnapshot) {
    current.element = snapshot
}
