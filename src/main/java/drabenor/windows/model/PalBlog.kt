/*
 * Immutable record of a blog's profile: identity, display text, categories, counts,
 * viewer-relative flags, and optional media, contact details and links.
 */
package drabenor.windows.model

/**
 * As a data class, equality and copy() cover every field. Only the first ten parameters are
 * required; the rest default to null, empty, or inheritTheme true.
 */
data class PalBlog(
    val id: String,
    val title: String,
    val handle: String,
    val description: String,
    val categories: List<String>,
    val accentHex: String,
    val subscriberCount: Int,
    val publishedCount: Int,
    val subscribed: Boolean,
    val mine: Boolean,
    val avatar: PalAttachment? = null,
    val cover: PalAttachment? = null,
    val discussionConversationId: String? = null,
    val phone: String = "",
    val websiteUrl: String = "",
    val links: List<PalBlogProfileLink> = emptyList(),
    val inheritTheme: Boolean = true,
    val ownerId: String = "",
    val isSquad: Boolean = false,
    val member: Boolean = false,
)
