package drabenor.windows.calls

import drabenor.windows.data.DesktopOfflineStore

/**
 * Loading and saving share the same 8388608-byte (8 MiB) limit.
 */
internal fun desktopCallFindingQueue(store: DesktopOfflineStore, accountId: String): DrabeNorCallFindingOutbox =
    DrabeNorCallFindingOutbox(
        read = { store.loadCallFindings(accountId, 8388608) },
        write = { raw ->
            store.saveCallFindings(
                accountId = accountId,
                value = raw,
                limit = 8388608,
            )
        },
    )
