/*
 * Starts the desktop application by setting JVM properties, the interface locale and FlatLaf
 * styling, then taking a single-instance guard before any window is built. A link taken from the
 * arguments by firstDrabeNorLinkArgument, or one passed in later through the guard's activation
 * callback, is held in shared atomics until the frame exists. It is then handed to the frame on
 * the Swing event thread. An activation that arrives before the frame is built is recorded and
 * replayed once, right after startup finishes.
 */
package drabenor.windows

import com.formdev.flatlaf.FlatLightLaf
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.swing.JComponent
import javax.swing.SwingUtilities
import javax.swing.UIManager
import drabenor.windows.data.WindowsProtocolRegistrar
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.installUiOptionStrings
import drabenor.windows.state.DesktopController
import drabenor.windows.swing.DesktopAppearanceSettings
import drabenor.windows.swing.PalColors
import drabenor.windows.swing.DrabeNorFrame
import drabenor.windows.swing.palFont

fun main(args: Array<String>) {
    // These properties are set before any Swing call so that they are in place when the AWT
    // toolkit and Java2D load, since those read the scaling and antialiasing flags when they
    // initialize.
    System.setProperty("jna.encoding", "UTF-8")
    val interfaceLocale = DesktopI18n.locale
    // Both the JVM default and the Swing component default take the interface locale, so
    // components created later pick it up without each one setting it.
    Locale.setDefault(interfaceLocale)
    JComponent.setDefaultLocale(interfaceLocale)
    System.setProperty("file.encoding", "UTF-8")
    System.setProperty("sun.java2d.uiScale.enabled", "true")
    System.setProperty("awt.useSystemAAFontSettings", "lcd_hrgb")
    System.setProperty("swing.aatext", "true")
    // The stored palette is applied before FlatLaf setup and before PalColors.BLUE is read for the
    // focus color below.
    DesktopAppearanceSettings.applyStoredPalette()
    FlatLightLaf.setup()
    UIManager.put("defaultFont", palFont(14))
    UIManager.put("Component.arc", 18)
    UIManager.put("Button.arc", 18)
    UIManager.put("TextComponent.arc", 24)
    UIManager.put("Component.focusWidth", 1)
    UIManager.put("Component.innerFocusWidth", 0)
    UIManager.put("Component.focusColor", PalColors.BLUE)
    UIManager.put("ScrollBar.width", 9)
    // An arc far larger than the scrollbar width gives the thumb and track fully rounded ends.
    UIManager.put("ScrollBar.thumbArc", 999)
    UIManager.put("ScrollBar.trackArc", 999)
    installRussianSwingStrings()
    // The guard's callback may run on another thread, possibly before the frame exists, so the
    // frame, the pending link and the activation flag are shared through atomics.
    val frameReference = AtomicReference<DrabeNorFrame?>()
    val activationPending = AtomicBoolean(false)
    val launchLink = firstDrabeNorLinkArgument(args)
    val pendingLink = AtomicReference(launchLink)
    // launchLink is passed to acquire as activationPayload; when acquire returns null, main
    // returns and no frame is built.
    val singleInstance = SingleInstanceGuard.acquire(
        onActivate = { activationLink ->
            if (activationLink != null) {
                // A null link leaves any earlier pending link in place, so a bare activation does
                // not discard a link that is still waiting for startup.
                pendingLink.set(activationLink)
            }
            val frame = frameReference.get()
            if (frame == null) {
                // With no frame yet, the activation is only recorded; the startup block replays it
                // after the frame is shown.
                activationPending.set(true)
            } else {
                // Window work is posted to the event thread because this callback may run on
                // another thread.
                SwingUtilities.invokeLater {
                    frame.activateWindow()
                    if (activationLink != null) {
                        frame.handleExternalRequest(activationLink)
                    }
                }
            }
        },
        activationPayload = launchLink,
    ) ?: return
    // frameReference is set right after construction, so callbacks that arrive from then on reach
    // the frame directly instead of the pending state.
    SwingUtilities.invokeLater {
        val controller = DesktopController()
        val frame = DrabeNorFrame(controller)
        frameReference.set(frame)
        frame.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                // Closing the frame releases the single-instance guard.
                singleInstance.close()
            }
        })
        frame.isVisible = true
        controller.start()
        frame.startAutomaticUpdates()
        WindowsProtocolRegistrar.ensureRegistered()
        // getAndSet(null) takes the pending link once and clears it, so a link stored before
        // startup is handled a single time.
        pendingLink.getAndSet(null)?.let(frame::handleExternalRequest)
        // The activation flag is cleared in the same step it is read, so a recorded activation is
        // replayed at most once.
        if (activationPending.getAndSet(false)) frame.activateWindow()
    }
}

/**
 * Sets UIManager keys for the file chooser's labels, tooltips, accessible names and error texts,
 * after installUiOptionStrings has run. Each Russian literal is passed through DesktopI18n.text
 * before it is stored, so the text that appears depends on that lookup.
 */
fun installRussianSwingStrings() {
    installUiOptionStrings()
    val strings = mapOf(
        "FileChooser.openDialogTitleText" to "Открытие файла",
        "FileChooser.saveDialogTitleText" to "Сохранение файла",
        "FileChooser.lookInLabelText" to "Папка:",
        "FileChooser.saveInLabelText" to "Папка:",
        "FileChooser.fileNameLabelText" to "Имя файла:",
        "FileChooser.folderNameLabelText" to "Имя папки:",
        "FileChooser.filesOfTypeLabelText" to "Тип файлов:",
        "FileChooser.acceptAllFileFilterText" to "Все файлы",
        "FileChooser.openButtonText" to "Открыть",
        "FileChooser.openButtonToolTipText" to "Открыть выбранный файл",
        "FileChooser.saveButtonText" to "Сохранить",
        "FileChooser.saveButtonToolTipText" to "Сохранить выбранный файл",
        "FileChooser.cancelButtonText" to "Отмена",
        "FileChooser.cancelButtonToolTipText" to "Закрыть окно",
        "FileChooser.updateButtonText" to "Обновить",
        "FileChooser.updateButtonToolTipText" to "Обновить список",
        "FileChooser.helpButtonText" to "Справка",
        "FileChooser.helpButtonToolTipText" to "Открыть справку",
        "FileChooser.directoryOpenButtonText" to "Открыть",
        "FileChooser.directoryOpenButtonToolTipText" to "Открыть выбранную папку",
        "FileChooser.upFolderToolTipText" to "На уровень выше",
        "FileChooser.upFolderAccessibleName" to "На уровень выше",
        "FileChooser.homeFolderToolTipText" to "Домашняя папка",
        "FileChooser.homeFolderAccessibleName" to "Домашняя папка",
        "FileChooser.newFolderToolTipText" to "Создать папку",
        "FileChooser.newFolderAccessibleName" to "Создать папку",
        "FileChooser.listViewButtonToolTipText" to "Список",
        "FileChooser.listViewButtonAccessibleName" to "Список",
        "FileChooser.detailsViewButtonToolTipText" to "Таблица",
        "FileChooser.detailsViewButtonAccessibleName" to "Таблица",
        "FileChooser.viewMenuButtonToolTipText" to "Вид",
        "FileChooser.viewMenuButtonAccessibleName" to "Вид",
        "FileChooser.viewMenuLabelText" to "Вид",
        "FileChooser.refreshActionLabelText" to "Обновить",
        "FileChooser.newFolderActionLabelText" to "Новая папка",
        "FileChooser.listViewActionLabelText" to "Список",
        "FileChooser.detailsViewActionLabelText" to "Таблица",
        "FileChooser.fileNameHeaderText" to "Имя",
        "FileChooser.fileSizeHeaderText" to "Размер",
        "FileChooser.fileTypeHeaderText" to "Тип",
        "FileChooser.fileDateHeaderText" to "Изменён",
        "FileChooser.fileAttrHeaderText" to "Атрибуты",
        "FileChooser.newFolderDialogText" to "Новая папка",
        "FileChooser.newFolderErrorText" to "Не удалось создать папку",
        "FileChooser.newFolderErrorSeparator" to ": ",
        "FileChooser.renameFileErrorTitle" to "Ошибка переименования",
        "FileChooser.renameFileErrorText" to "Не удалось переименовать файл",
        "FileChooser.fileDescriptionText" to "Файл",
        "FileChooser.directoryDescriptionText" to "Папка",
    )
    // UIManager.put stores these as developer defaults, which take precedence over the
    // look-and-feel's own values for the same keys.
    for ((key, value) in strings) UIManager.put(key, DesktopI18n.text(value))
}
