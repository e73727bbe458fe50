/*
 * Holds one blog profile link; only kind must be supplied, the rest default.
 */
package drabenor.windows.model

data class PalBlogProfileLink(
    val kind: String,
    val conversationId: String? = null,
    val url: String = "",
    val title: String = "",
    val handle: String = "",
)
