/*
 * Copies an attachment's file into a directory under its user-facing name, overwriting any file
 * with that name.
 */
package drabenor.windows.state

import java.io.File

import drabenor.windows.model.PalAttachment
import drabenor.windows.model.userFacingSaveName

internal fun saveAttachmentToDirectory(
    sourceAttachment: PalAttachment,
    source: File,
    directory: File,
    position: Int,
) {
    val designedName = userFacingSaveName(sourceAttachment)
    // Position is zero-based, so a blank name at position 0 becomes Вложение-1.
    val safeName = designedName.ifBlank { "Вложение-${position + 1}" }
    val target = directory.resolve(safeName)
    source.copyTo(target, overwrite = true)
}
