/*
 * Groups one page of topics with flags that apply to the whole page and a cursor string.
 */
package drabenor.windows.model

/**
 * Only general has a default, so it can be left out when the page is built.
 */
data class PalConversationTopicPage(
    val enabled: Boolean,
    val membersCanCreate: Boolean,
    val canCreate: Boolean,
    val canConfigure: Boolean,
    val topics: List<PalConversationTopic>,
    val nextCursor: String?,
    val general: PalGeneralTopic? = null
)
