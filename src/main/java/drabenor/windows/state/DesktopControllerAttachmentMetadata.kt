/*
 * Builds outbox attachment records for chosen files without hashing them, looking up per-file
 * options by absolute path.
 */
package drabenor.windows.state

import java.io.File

import drabenor.windows.data.newOutboxAttachment

/**
 * A path missing from presentationByPath gets "standard".
 */
internal fun attachmentMetadata(
    files: List<File>,
    presentationByPath: Map<String, String>,
    spoilerPaths: Set<String>
) = files.map { file ->
    newOutboxAttachment(
        file = file,
        presentation = presentationByPath[file.absolutePath] ?: "standard",
        spoiler = file.absolutePath in spoilerPaths,
        calculateHash = false
    )
}
