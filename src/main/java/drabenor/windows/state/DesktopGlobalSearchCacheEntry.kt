package drabenor.windows.state

import drabenor.windows.model.PalGlobalSearchResults

private data class DesktopGlobalSearchCacheEntry(
    val storedAtMillis: Long,
    val results: PalGlobalSearchResults,
)
