/*
 * Dimensions and per-frame delays of a send GIF, with their sum.
 */
package drabenor.windows.swing

data class SendGifInfo(
    val width: Int,
    val height: Int,
    val delaysMs: List<Int>,
) {
    val durationMs: Int get() = delaysMs.sum()
}
