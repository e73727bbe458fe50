/*
 * Pairs search results with a loading flag and an optional error message.
 */
package drabenor.windows.model

internal data class PalHistorySearchState(
    val results: PalHistorySearchResults = PalHistorySearchResults(),
    val loading: Boolean = false,
    val errorMessage: String? = null,
)
