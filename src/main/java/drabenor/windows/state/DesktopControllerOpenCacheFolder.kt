/*
 * Opens the cache root folder, or throws IllegalStateException without desktop support.
 */
package drabenor.windows.state

import java.awt.Desktop
import java.io.File

fun openCacheFolder(root: File) {
    if (!Desktop.isDesktopSupported()) error("Проводник Windows недоступен")
    Desktop.getDesktop().open(root)
}
