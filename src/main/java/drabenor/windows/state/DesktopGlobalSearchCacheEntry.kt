/*
 * Server search results with the time they were stored; searchGlobal reuses them for a minute.
 */
package drabenor.windows.state

import drabenor.windows.model.PalGlobalSearchResults

internal data class DesktopGlobalSearchCacheEntry(
    val storedAtMillis: Long,
    val results: PalGlobalSearchResults,
)
