/*
 * Groups search hits into contact entries and plain PalUser entries; both lists default to empty.
 */
package drabenor.windows.model

data class PalCallInviteSearchResults(
    val contacts: List<PalCallInviteContact> = emptyList(),
    val global: List<PalUser> = emptyList()
)
