/*
 * Pairs a key with a title; toString shows only the title.
 */
package drabenor.windows.swing

data class BlogProfileChoice(
    val key: String,
    val title: String,
) {
    override fun toString(): String = title
}
