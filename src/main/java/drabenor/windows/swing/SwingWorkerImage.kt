/*
 * Reads an image file off the event thread and hands the result to deliver on the event thread
 * unless cancelled; it hands over null when the read throws or no reader fits.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingWorker

internal class SwingWorkerImage(
    private val file: File,
    private val deliver: (BufferedImage?) -> Unit,
) : SwingWorker<BufferedImage?, Unit>() {
    override fun doInBackground(): BufferedImage? = runCatching { ImageIO.read(file) }.getOrNull()

    override fun done() {
        if (!isCancelled) {
            deliver(runCatching { get() }.getOrNull())
        }
    }
}
