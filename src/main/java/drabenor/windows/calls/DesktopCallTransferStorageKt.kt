/*
 * Builds a DesktopCallTransferStorage whose record is the call transfer kept in the offline store
 * under accountId, read and written with the same 65,536 limit that write enforces.
 */
@file:JvmName("DesktopCallTransferStorageKt")

package drabenor.windows.calls

import kotlinx.coroutines.CoroutineScope
import drabenor.windows.data.DesktopOfflineStore

fun desktopCallTransferStorage(
    parent: CoroutineScope,
    store: DesktopOfflineStore,
    accountId: String,
    current: () -> Boolean,
    beforeOpen: suspend () -> Unit = {},
) = DesktopCallTransferStorage(
    parent = parent,
    current = current,
    readRecord = { store.loadCallTransfer(accountId, 65_536) },
    writeRecord = { store.saveCallTransfer(accountId, it, 65_536) },
    beforeOpen = beforeOpen,
)
