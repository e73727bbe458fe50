/*
 * Holds one page of members with an optional next-page cursor and an optional total count that
 * defaults to null.
 */
package drabenor.windows.model

data class PalManagedMemberPage(
    val members: List<PalUser>,
    val nextCursor: String?,
    val totalCount: Long? = null
) {
    override fun toString(): String =
        "PalManagedMemberPage(members=$members, nextCursor=$nextCursor, totalCount=$totalCount)"
}
