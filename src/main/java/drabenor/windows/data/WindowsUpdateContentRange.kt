/*
 * Byte span with an inclusive end and an optional total length.
 */
package drabenor.windows.data

data class WindowsUpdateContentRange(
    val start: Long,
    val endInclusive: Long,
    val total: Long?,
)
