package drabenor.windows.data

import java.io.File
import java.nio.file.Files

private const val MATERIALIZED_DIRECTORY_PREFIX = "drabenor-media-session-"

/**
 * 24 hours is 86,400,000 ms.
 */
private const val LEGACY_MATERIALIZED_GRACE_MILLIS = 24 * 60 * 60 * 1_000L

private val MATERIALIZED_DIRECTORY_PATTERN =
    Regex("""^drabenor-media-session-pid-(\d+)-.+$""")

internal fun createMaterializedMediaRoot(): File {
    val temporary = File(System.getProperty("java.io.tmpdir")).canonicalFile
    val currentPid = ProcessHandle.current().pid()
    val now = System.currentTimeMillis()

    temporary.listFiles().orEmpty()
        .filter(File::isDirectory)
        .filter { it.name.startsWith(MATERIALIZED_DIRECTORY_PREFIX) }
        .forEach { directory ->
            val ownerPid = MATERIALIZED_DIRECTORY_PATTERN
                .matchEntire(directory.name)
                ?.groupValues
                ?.getOrNull(1)
                ?.toLongOrNull()
            val ownerStillRunning =
                if (ownerPid != null) {
                    try {
                        ProcessHandle
                            .of(ownerPid)
                            .map(ProcessHandle::isAlive)
                            .orElse(false)
                    } catch (e: Exception) {
                        // If the process cannot be queried, the owner is assumed alive and its
                        // directory is kept.
                        true
                    }
                } else {
                    // Directories without an owner pid are kept for a grace period.
                    now - directory.lastModified() < LEGACY_MATERIALIZED_GRACE_MILLIS
                }

            // Directories of the current process are never deleted.
            if (ownerPid != currentPid && !ownerStillRunning) {
                directory.deleteRecursively()
            }
        }

    // Embedding "pid-<pid>-" lets later runs match the pattern, and the random suffix added by
    // createTempDirectory fills the trailing ".+".
    return Files
        .createTempDirectory(
            temporary.toPath(),
            "$MATERIALIZED_DIRECTORY_PREFIX${"pid-$currentPid-"}",
        )
        .toFile()
}
