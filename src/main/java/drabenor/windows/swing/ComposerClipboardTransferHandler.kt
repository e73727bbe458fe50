/*
 * Intercepts file lists and images in paste and drop before any text handling. canImport accepts
 * either flavor, or anything the delegate accepts. importData tries the file list first, then the
 * image, and otherwise passes the transfer to the delegate. Copy and drag exports always go to the
 * delegate, so copying text out of the component is unchanged.
 */
package drabenor.windows.swing

import java.awt.Image
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.DataFlavor
import java.awt.event.InputEvent
import java.io.File
import javax.swing.JComponent
import javax.swing.TransferHandler

/**
 * Routes pasted or dropped files and images to the callbacks and leaves other
 * transfers to [textDelegate].
 */
class ComposerClipboardTransferHandler(
    private val textDelegate: TransferHandler?,
    private val onFiles: (List<File>) -> Boolean,
    private val onImage: (Image) -> Boolean,
) : TransferHandler() {
    override fun canImport(support: TransferSupport): Boolean =
        support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ||
            support.isDataFlavorSupported(DataFlavor.imageFlavor) ||
            textDelegate?.canImport(support) == true

    /**
     * Any exception while reading transfer data or inside a callback yields false, so a failed
     * paste reports not-imported instead of propagating into Swing.
     */
    override fun importData(support: TransferSupport): Boolean = runCatching {
        when {
            // A transfer that offers both files and an image is treated as files.
            support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) -> {
                val files = support.transferable
                    .getTransferData(DataFlavor.javaFileListFlavor) as? List<*>
                    ?: emptyList<Any>()
                // Entries that are not File are dropped. If none remain, the result is false and
                // onFiles is never called.
                val staged = files.filterIsInstance<File>()
                staged.isNotEmpty() && onFiles(staged)
            }
            support.isDataFlavorSupported(DataFlavor.imageFlavor) -> {
                val image = support.transferable.getTransferData(DataFlavor.imageFlavor) as? Image
                image != null && onImage(image)
            }
            else -> textDelegate?.importData(support) ?: false
        }
    }.getOrDefault(false)

    /**
     * With no delegate, COPY is advertised.
     */
    override fun getSourceActions(component: JComponent): Int =
        textDelegate?.getSourceActions(component) ?: COPY

    override fun exportToClipboard(component: JComponent, clipboard: Clipboard, action: Int) {
        textDelegate?.exportToClipboard(component, clipboard, action)
    }

    override fun exportAsDrag(component: JComponent, event: InputEvent, action: Int) {
        textDelegate?.exportAsDrag(component, event, action)
    }
}
