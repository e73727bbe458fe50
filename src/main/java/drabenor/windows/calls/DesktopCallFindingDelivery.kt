package drabenor.windows.calls

import drabenor.windows.data.DesktopOfflineStore

/**
 * Loading and saving share the same 8388608-byte (8 MiB) limit.
 */
fun desktopCallFindingQueue(store: DesktopOfflineStore, accountId: String): DrabeNorCallFindingOutbox =
    DrabeNorCallFindingOutbox(
        loadRaw = { store.loadCallFindings(accountId, 8388608) },
        saveRaw = { raw ->
            store.saveCallFindings(
                accountId = accountId,
                raw = raw,
                maximumBytes = 8388608,
            )
        },
    )
