/*
 * One page of creators, with a nullable cursor string.
 */
package drabenor.windows.model

internal data class PalInviteCreatorPage(
    val creators: List<PalInviteCreator>,
    val nextCursor: String?,
)
