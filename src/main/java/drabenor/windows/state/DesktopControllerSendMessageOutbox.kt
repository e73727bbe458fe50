/*
 * Fills in SHA-256 hashes on a queued outbox message's attachments.
 */
package drabenor.windows.state

import java.io.File

import drabenor.windows.data.DesktopOutboxMessage

internal fun DesktopController.attachOutboxFiles(
    queued: DesktopOutboxMessage?,
    files: List<File>
): DesktopOutboxMessage {
    val pending = requireNotNull(queued)
    // Attachments are matched to files by index, so files needs at least as many entries.
    return pending.copy(attachmentFiles = pending.attachmentFiles.mapIndexed { index, item ->
        item.copy(sha256 = sha256(files[index]))
    })
}
