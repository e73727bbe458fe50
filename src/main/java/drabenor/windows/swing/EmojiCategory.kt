/*
 * Holds one picker tab: the icon for its bar button, its tooltip title and the emoji strings shown
 * in its grid.
 */
package drabenor.windows.swing

data class EmojiCategory(
    val icon: String,
    val title: String,
    val values: List<String>
)
