/*
 * Clipboard or drag payload built from an ExternalMessageStep, offering a file list, plain text
 * and HTML only for parts that are non-empty.
 */
package drabenor.windows.swing

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import drabenor.windows.data.ExternalMessageStep

class SharedMessageTransferable(
  private val step: ExternalMessageStep
) : Transferable {
  private val flavors: Array<DataFlavor>

  init {
    // Fails at construction with IllegalArgumentException if any prepared file is not a regular
    // file, so a stale file is reported before anything is offered.
    require(step.files.all { it.isFile }) {
      "Подготовленный файл недоступен. Откройте пересылку снова"
    }
    flavors = buildList {
      if (step.files.isNotEmpty()) add(DataFlavor.javaFileListFlavor)
      if (step.text.isNotEmpty()) add(DataFlavor.stringFlavor)
      if (step.html.isNotEmpty()) add(DataFlavor.selectionHtmlFlavor)
    }.toTypedArray()
  }

  /**
   * Returns a copy so callers cannot change the offered flavors.
   */
  override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.clone()

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in flavors

  override fun getTransferData(flavor: DataFlavor): Any {
    if (!isDataFlavorSupported(flavor)) throw UnsupportedFlavorException(flavor)
    return when (flavor) {
      DataFlavor.javaFileListFlavor -> step.files.toList()
      DataFlavor.stringFlavor -> step.text
      DataFlavor.selectionHtmlFlavor -> step.html
      else -> throw UnsupportedFlavorException(flavor)
    }
  }
}
