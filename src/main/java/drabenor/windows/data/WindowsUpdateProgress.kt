package drabenor.windows.data

/**
 * Bytes of the whole installer on disk so far, counting resumed bytes; attempt counts from 1.
 */
data class WindowsUpdateProgress(
    val downloadedBytes: Long,
    val totalBytes: Long,
    val attempt: Int = 1,
)
