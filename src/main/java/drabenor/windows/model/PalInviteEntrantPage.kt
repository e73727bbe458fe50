/*
 * One page of entrants with a nullable cursor and a historyComplete flag.
 */
package drabenor.windows.model

internal data class PalInviteEntrantPage(
    val members: List<PalInviteEntrant>,
    val nextCursor: String?,
    val historyComplete: Boolean,
)
