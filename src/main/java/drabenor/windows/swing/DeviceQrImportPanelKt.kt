@file:JvmName("DeviceQrImportPanelKt")

package drabenor.windows.swing

import java.awt.Component
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.io.IOException

import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter

import drabenor.windows.data.DesktopDeviceQrReader
import drabenor.windows.data.DeviceQrReadException

@Throws(UnsupportedFlavorException::class, IOException::class, DeviceQrReadException::class)
fun deviceQrClipboardReader(contents: Transferable?): () -> String = when {
    // Image data wins over text when the clipboard offers both.
    contents?.isDataFlavorSupported(DataFlavor.imageFlavor) == true -> {
        // Data under the image flavor that is not an Image is reported as no QR image.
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

internal fun chooseDeviceQrImage(parent: Component): File? {
    val chooser = JFileChooser()
    chooser.dialogTitle = "Выбрать QR-код входа в ПалКонт"
    chooser.fileFilter = FileNameExtensionFilter("Изображения QR-кода", "png", "jpg", "jpeg", "bmp", "gif")
    chooser.isAcceptAllFileFilterUsed = false
    chooser.isMultiSelectionEnabled = false
    // Null when the dialog is cancelled or closed.
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}
