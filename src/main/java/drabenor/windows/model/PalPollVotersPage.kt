/*
 * Holds one page of a poll option's voters, with paging offset and flag.
 */
package drabenor.windows.model

data class PalPollVotersPage(
    val optionId: String,
    val users: List<PalUser>,
    val total: Int,
    val nextOffset: Int,
    val hasMore: Boolean
)
