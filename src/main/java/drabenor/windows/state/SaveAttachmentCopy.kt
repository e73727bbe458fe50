/*
 * Copies source to target, overwriting any existing file, and returns target.
 */
package drabenor.windows.state

import java.io.File

internal fun saveAttachmentCopy(source: File, target: File): File {
    return source.copyTo(target, overwrite = true)
}
