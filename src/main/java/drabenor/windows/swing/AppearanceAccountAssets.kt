package drabenor.windows.swing

import java.awt.Component
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import java.net.URLEncoder
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import drabenor.windows.state.DesktopController

/**
 * Form encoding with UTF-8: spaces become "+", e.g. "a b" -> "a+b".
 */
internal fun String.encoded(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

internal fun chooseAppearanceFile(
    parent: Component,
    title: String,
    extensions: Array<String>
): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = title
        fileFilter = FileNameExtensionFilter("Изображения", *extensions)
        // Only files with the given extensions can be chosen.
        isAcceptAllFileFilterUsed = false
    }
    // Cancel or an error closes the chooser with null.
    return if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
        chooser.selectedFile
    } else null
}

fun showAppearanceAssetsDialog(
    parent: Component,
    controller: DesktopController,
    kind: AppearanceAssetKind
) {
    val shell = secondaryDialog(
        parent,
        if (kind == AppearanceAssetKind.EMOJI) "Мои эмодзи Premium" else "Фирменная подложка сообщений",
        620,
        560
    )
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    val content = AppearanceAccountAssets(shell.dialog, controller, kind)
    shell.body.add(content)
    shell.dialog.addWindowListener(object : WindowAdapter() {
        // Releases the content whenever the dialog closes, however it was dismissed.
        override fun windowClosed(event: WindowEvent?) {
            content.close()
        }
    })
    // The page is marked active only after the dialog is shown.
    shell.openAfterShown { content.setPageActive(true) }
}
