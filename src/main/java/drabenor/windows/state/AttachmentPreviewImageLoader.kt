/*
 * Builds a preview image for an attachment by passing 480 and 360 to loadMediaThumbnail. It
 * prefers an existing local file. Otherwise the offline store materializes the pending outbox
 * attachment into a file, which is thumbnailed and then deleted. It returns null when neither
 * source exists.
 */
package drabenor.windows.state

import java.awt.image.BufferedImage
import java.io.File

import drabenor.windows.data.DesktopOutboxAttachment
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalSession
import drabenor.windows.swing.loadMediaThumbnail

internal class AttachmentPreviewImageLoader(
    private val attachment: PalAttachment,
    private val metadata: DesktopOutboxAttachment?,
    private val controller: DesktopController,
    private val signedIn: PalSession
) {
    suspend operator fun invoke(): BufferedImage? {
        // A blank path, or one that is not a regular file, falls through to the outbox metadata.
        val selected = attachment.localPath
            .takeIf(String::isNotBlank)
            ?.let(::File)
            ?.takeIf(File::isFile)
        if (selected != null) {
            return loadMediaThumbnail(selected, 480, 360)
        }
        val pending = metadata ?: return null
        val materialized = controller.offlineStore.materializeAttachment(signedIn.user.id, pending)
        return try {
            loadMediaThumbnail(materialized, 480, 360)
        } finally {
            // The finally block removes the materialized copy even when thumbnailing throws.
            materialized.delete()
        }
    }
}
