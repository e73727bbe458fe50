/*
 * Holds where one pending media cache write goes, its generation number and its temporary file.
 */
package drabenor.windows.data

import java.io.File

data class PendingMediaCacheWrite(
    val namespace: String,
    val directory: String,
    val fileName: String,
    val generation: Long,
    val temporary: File
)
