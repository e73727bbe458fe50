/*
 * Walks the persistent media cache tree and pairs the summed length of every regular file with
 * their count.
 */
package drabenor.windows.state

import java.io.File
import kotlin.io.walkTopDown
import drabenor.windows.data.persistentMediaCacheRoot

internal fun cacheSummaryResult(): Pair<Long, Int> {
    val files = persistentMediaCacheRoot().walkTopDown().filter(File::isFile).toList()
    // Example: files of 100 and 250 bytes give (350L, 2); an empty tree gives (0L, 0).
    return files.fold(0L) { total, file -> total + file.length() } to files.size
}
