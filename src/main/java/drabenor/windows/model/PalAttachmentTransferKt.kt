/*
 * Copies a stream in 128 KiB chunks and returns the number of bytes written, reporting progress
 * through a callback.
 */
@file:JvmName("PalAttachmentTransferKt")

package drabenor.windows.model

import java.io.InputStream
import java.io.OutputStream

fun copyPalAttachmentWithProgress(input: InputStream, output: OutputStream, total: Long, onProgress: (PalAttachmentTransfer) -> Unit, checkActive: () -> Unit = {}): Long {
    val buffer = ByteArray(128 * 1024)
    var written = 0L
    var nextReportAt = System.nanoTime()
    // A zero-byte report goes out before the first read.
    onProgress(PalAttachmentTransfer(bytes = 0, total = total))
    while (true) {
        // Its result is ignored, so it can stop the copy only by throwing.
        checkActive()
        val read = input.read(buffer)
        if (read < 0) break
        output.write(buffer, 0, read)
        written += read
        val now = System.nanoTime()
        // Report progress at most once every 100 ms.
        if (now - nextReportAt >= 100_000_000L) {
            onProgress(PalAttachmentTransfer(bytes = written, total = total))
            nextReportAt = now
        }
    }
    checkActive()
    return written
}
