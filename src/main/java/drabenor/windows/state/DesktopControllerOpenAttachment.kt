/*
 * Opens a file in its default application, or throws IllegalStateException without desktop
 * support.
 */
package drabenor.windows.state

import java.awt.Desktop
import java.io.File

fun openAttachment(file: File) {
    if (!Desktop.isDesktopSupported()) error("Открытие файлов недоступно в этой системе")
    Desktop.getDesktop().open(file)
}
