/*
 * Pairs the query and scope with results plus loading, cache and error status, all defaulting to
 * empty, false or null.
 */
package drabenor.windows.model

data class PalGlobalSearchState(
    val query: String = "",
    val scope: PalSearchScope = PalSearchScope.ALL,
    val results: PalGlobalSearchResults = PalGlobalSearchResults(),
    val loading: Boolean = false,
    val fromCache: Boolean = false,
    val errorMessage: String? = null
)
