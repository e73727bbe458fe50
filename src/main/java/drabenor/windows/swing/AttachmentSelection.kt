/*
 * Carries the kept files and an optional user-facing error message.
 */
package drabenor.windows.swing

import java.io.File

internal data class AttachmentSelection(
    val files: List<File>,
    val problem: String? = null
)
