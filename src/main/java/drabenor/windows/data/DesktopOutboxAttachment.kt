/*
 * Holds the metadata of one queued attachment, where fileKey names its encrypted payload file.
 */
package drabenor.windows.data

data class DesktopOutboxAttachment(val fileKey: String, val originalName: String, val presentation: String, val spoiler: Boolean, val size: Long, val sha256: String)
