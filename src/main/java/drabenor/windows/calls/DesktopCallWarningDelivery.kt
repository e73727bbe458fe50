package drabenor.windows.calls

import drabenor.windows.data.DesktopOfflineStore

internal fun desktopCallWarningJournal(store: DesktopOfflineStore, accountId: String): DrabeNorCallWarningJournal {
    // Load and save use the same 4194304-byte (4 MiB) cap for this account.
    return DrabeNorCallWarningJournal(
        { store.loadCallWarnings(accountId, 4194304) },
        { store.saveCallWarnings(accountId, it, 4194304) },
    )
}
