/*
 * Holds one page of items, a cursor for the next page, and an optional total.
 */
package drabenor.windows.model

internal data class CommunityPage<T>(val items: List<T>, val nextCursor: String?, val total: Long? = null)
