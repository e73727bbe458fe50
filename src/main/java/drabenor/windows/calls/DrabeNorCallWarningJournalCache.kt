package drabenor.windows.calls

import java.lang.ref.WeakReference
import java.util.LinkedHashMap

internal object DrabeNorCallWarningJournalCache {
    private val entries = LinkedHashMap<String, WeakReference<DrabeNorCallWarningJournal>>()

    // Drops collected journals before looking up or creating one for the key.
    @Synchronized
    fun get(key: String, create: () -> DrabeNorCallWarningJournal): DrabeNorCallWarningJournal {
        // Entries whose journal has been collected are purged first, so the map does not grow with
        // dead keys.
        entries.entries.removeAll { it.value.get() == null }
        entries[key]?.get()?.let { return it }
        // The cache holds only weak references, so a journal lives as long as a caller keeps it.
        // Creation runs under the lock.
        return create().also { entries[key] = WeakReference(it) }
    }
}
