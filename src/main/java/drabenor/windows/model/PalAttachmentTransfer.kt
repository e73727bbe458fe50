/*
 * Records bytes copied against an expected total; fraction is null when total is not positive, and
 * is otherwise clamped to 0–1.
 */
package drabenor.windows.model

data class PalAttachmentTransfer(
    val bytes: Long = 0,
    val total: Long = 0
) {
    val fraction: Float?
        get() = total.takeIf { it > 0 }?.let { (bytes.toDouble() / it).toFloat().coerceIn(0f, 1f) }
}
