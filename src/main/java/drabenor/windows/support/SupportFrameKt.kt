@file:JvmName("SupportFrameKt")

package drabenor.windows.support

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Insert, remove and attribute-only changes all run the same block.
 */
private inline fun onDocumentChange(crossinline block: () -> Unit): DocumentListener = object :
        DocumentListener {
    override fun insertUpdate(event: DocumentEvent?) = block()
    override fun removeUpdate(event: DocumentEvent?) = block()
    override fun changedUpdate(event: DocumentEvent?) = block()
}
