/*
 * Keeps the files of prepared external message steps until they are handed off. Callers mark steps
 * as offered, and close deletes every unoffered file that sits directly in the share directory,
 * then removes the share only when nothing was offered.
 */
package drabenor.windows.data

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class PreparedExternalMessages internal constructor(
    val steps: List<ExternalMessageStep>,
    private val root: Path,
    private val directory: Path
) : AutoCloseable {
    private val offered = mutableSetOf<Path>()
    private var closed = false

    @Synchronized
    fun offered(step: ExternalMessageStep) {
        // Fails after close and for any step not in steps.
        check(!closed && step in steps)
        offered += step.files.map(File::toPath)
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        steps.flatMap { it.files }.map(File::toPath).distinct().forEach { path ->
            if (path !in offered && path.parent == directory) {
                // Deletion errors are ignored so one locked file cannot stop the rest.
                runCatching { Files.deleteIfExists(path) }
            }
        }
        if (offered.isEmpty()) removeShareDirectory(root, directory)
    }
}
