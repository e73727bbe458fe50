/*
 * Loads a thumbnail of a pending attachment off the event thread. done() then caches it in the
 * pane under key and, if the target conversation is still shown, rebuilds the composer.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File

import javax.swing.ImageIcon
import javax.swing.SwingWorker

class PendingFilePreviewWorker(
    private val file: File,
    private val pane: ConversationDetailPane,
    private val key: String,
    private val targetConversationId: String
) : SwingWorker<BufferedImage?, Unit>() {
    override fun doInBackground(): BufferedImage? = loadMediaThumbnail(file, 164, 200)

    override fun done() {
        // Removed first, so failure, cancellation and success all clear the in-flight entry.
        pane.pendingPreviewLoads.remove(key)
        val preview = runCatching { get() }.getOrNull() ?: return
        val fileNoLongerPending =
            pane.pendingFiles[targetConversationId].orEmpty().none { it.absolutePath.equals(key, ignoreCase = true) }
        if (fileNoLongerPending) {
            preview.flush()
            return
        }
        pane.pendingFilePreviews[key] = ImageIcon(preview)
        if (pane.conversationId == targetConversationId) {
            pane.composerFingerprint = ""
            pane.rebuildCurrentComposer()
        }
    }
}
