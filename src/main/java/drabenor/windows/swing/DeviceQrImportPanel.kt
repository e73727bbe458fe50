/*
 * Lets a signed-in desktop session approve a new device by reading its login QR code from an image
 * file or from the clipboard. Each attempt starts in begin(), which captures an import request
 * from the controller and keeps it as pending. submit passes a deferred code reader to the
 * controller, and finish or cancel clear pending and redraw. render is the controller listener: it
 * drops a pending request that is no longer valid and sets visibility and button state. close
 * unsubscribes and cancels, so the panel stays hidden afterwards.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.awt.Toolkit
import java.awt.datatransfer.Transferable
import java.io.File
import javax.swing.JButton
import javax.swing.JTextArea
import drabenor.windows.data.DesktopDeviceQrReader
import drabenor.windows.data.DeviceQrReadException
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopDeviceLinkImport
import drabenor.windows.state.DesktopSnapshot
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

/** Подключает новое устройство по QR-коду из файла изображения или из буфера обмена. */
class DeviceQrImportPanel internal constructor(
    private val controller: DesktopController,
    private val selectImage: (Component) -> File? = ::chooseDeviceQrImage,
    private val clipboardContents: () -> Transferable? = { Toolkit.getDefaultToolkit().systemClipboard.getContents(null) },
) : ScrollableColumn(), AutoCloseable {
    internal val imageButton: JButton = outlinedButton("Выбрать изображение QR-кода") { chooseImage() }
    internal val pasteButton: JButton = outlinedButton("Вставить QR-код") { pasteCode() }
    internal val cancelButton: JButton = flatButton("Отмена") { cancel() }
    internal val status: JTextArea = wrapText("", 12, PalColors.MUTED, rows = 2)
    // At most one import runs at a time; while this is set, both buttons are disabled and the
    // cancel button is shown.
    private var pending: DesktopDeviceLinkImport? = null
    private val subscription: AutoCloseable
    // Last accepted snapshot, replayed after local state changes so the buttons update without
    // waiting for the next controller event.
    private var latest: DesktopSnapshot? = null
    private var closed = false

    // Stretches horizontally but never grows past its preferred height inside the column.
    override fun getMaximumSize(): Dimension = Dimension(Integer.MAX_VALUE, preferredSize.height)

    init {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        add(label("Подключить новое устройство по QR-коду", 14, PalColors.INK, true))
        add(vGap(6))
        add(wrapText(
            "Откройте код входа в ПалКонт на новом устройстве. Выберите его изображение или вставьте из буфера обмена, затем подтвердите вход.",
            12,
            PalColors.MUTED,
            rows = 3,
        ))
        add(vGap(8))
        listOf(imageButton, pasteButton).forEach { button ->
            button.alignmentX = LEFT_ALIGNMENT
            button.maximumSize = Dimension(Integer.MAX_VALUE, 40)
            add(button); add(vGap(6))
        }
        add(status); add(cancelButton)
        subscription = controller.addListener(::render)
    }

    private fun render(state: DesktopSnapshot) {
        // Ignores snapshots whose session or incoming approval differ from the controller's
        // current values, treating them as stale.
        if (state.session != controller.session || state.incomingDeviceApproval != controller.incomingDeviceApproval) return
        latest = state
        pending?.let { request ->
            if (!controller.isDeviceLinkImportCurrent(request) || !state.deviceQrApprovalAvailable || state.incomingDeviceApproval != null) {
                pending = null
                controller.cancelDeviceLinkImport(request)
                status.text = ""
            }
        }
        isVisible = !closed && state.deviceQrApprovalAvailable && state.session != null
        // For example, a visible panel with no busy flags, no pending request and no incoming
        // approval enables both buttons; a pending request alone disables them.
        val enabled = isVisible && !state.busy && !state.deviceQrImportBusy && pending == null && state.incomingDeviceApproval == null
        imageButton.isEnabled = enabled
        pasteButton.isEnabled = enabled
        cancelButton.isVisible = pending != null
        status.isVisible = status.text.isNotBlank()
        revalidate(); repaint()
    }

    private fun begin(): DesktopDeviceLinkImport? {
        // Returns null when closed, when another import is pending, or when the controller gives
        // no request.
        if (closed || pending != null) return null
        val request = controller.captureDeviceLinkImport() ?: return null
        pending = request
        status.text = ""
        // Redraws at once so the buttons disable while the dialog or clipboard read is in
        // progress.
        latest?.let(::render)
        return request
    }

    private fun chooseImage() {
        val request = begin() ?: return
        try {
            val selected = selectImage(this)
            // Dismissing the file dialog counts as cancelling the whole attempt.
            if (selected == null) { cancel(); return }
            submit(request) { DesktopDeviceQrReader.read(selected) }
        } catch (_: Exception) {
            finish(request, "Не удалось открыть изображение. Попробуйте ещё раз.")
        }
    }

    private fun pasteCode() {
        val request = begin() ?: return
        try {
            // Only the clipboard inspection happens here; the returned reader decodes later, when
            // the controller calls it.
            submit(request, deviceQrClipboardReader(clipboardContents()))
        } catch (error: DeviceQrReadException) {
            finish(request, error.message)
        } catch (_: Exception) {
            finish(request, "Буфер обмена недоступен. Попробуйте ещё раз.")
        }
    }

    private fun submit(request: DesktopDeviceLinkImport, readCode: () -> String) {
        // Skips requests that were cancelled, replaced or outlived the panel.
        if (closed || pending != request || !controller.isDeviceLinkImportCurrent(request)) return
        status.foreground = PalColors.MUTED
        status.text = "Проверяю QR-код…"
        // A false return from importDeviceLink ends the attempt with an empty status; errors
        // reported later come back through the callback.
        if (!controller.importDeviceLink(request, readCode) { error -> finish(request, error) }) finish(request, null)
    }

    private fun finish(request: DesktopDeviceLinkImport, error: String?) {
        // The same guard makes late error callbacks after cancel or close harmless.
        if (closed || pending != request || !controller.isDeviceLinkImportCurrent(request)) return
        pending = null
        status.foreground = PalColors.DANGER
        // A null error clears the status, and render then hides the status area.
        status.text = error.orEmpty()
        latest?.let(::render)
    }

    private fun cancel() {
        val request = pending ?: return
        pending = null
        controller.cancelDeviceLinkImport(request)
        status.text = ""
        latest?.let(::render)
    }

    override fun close() {
        if (closed) return
        closed = true
        // Unsubscribing first stops further snapshots; the final render sees closed and hides the
        // panel.
        subscription.close(); cancel(); latest?.let(::render)
    }
}

@Throws(UnsupportedFlavorException::class, IOException::class, DeviceQrReadException::class)
fun deviceQrClipboardReader(contents: Transferable?): () -> String = when {
    contents?.isDataFlavorSupported(DataFlavor.imageFlavor) == true -> {
        val image = contents.getTransferData(DataFlavor.imageFlavor) as? Image
            ?: throw DeviceQrReadException("В буфере нет изображения QR-кода.")
        val read: () -> String = { DesktopDeviceQrReader.read(image) }
        read
    }
    contents?.isDataFlavorSupported(DataFlavor.stringFlavor) == true -> {
        val text = contents.getTransferData(DataFlavor.stringFlavor) as? String
            ?: throw DeviceQrReadException("В буфере нет QR-кода входа в ПалКонт.")
        val read: () -> String = { DesktopDeviceQrReader.readText(text) }
        read
    }
    else -> throw DeviceQrReadException("Скопируйте изображение QR-кода входа в ПалКонт и нажмите «Вставить QR-код».")
}

/**
 * Returns the single approved file, limited to the listed image extensions, or null when the
 * dialog is dismissed.
 */
internal fun chooseDeviceQrImage(parent: Component): File? {
    val chooser = JFileChooser()
    chooser.dialogTitle = "Выбрать QR-код входа в ПалКонт"
    chooser.fileFilter = FileNameExtensionFilter("Изображения QR-кода", "png", "jpg", "jpeg", "bmp", "gif")
    chooser.isAcceptAllFileFilterUsed = false
    chooser.isMultiSelectionEnabled = false
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
