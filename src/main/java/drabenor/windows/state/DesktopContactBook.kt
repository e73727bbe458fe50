/*
 * Serializes access to a per-account contact book: under a mutex it loads or updates the stored
 * book on the IO dispatcher, then refreshes a cached contact sync. The caller's current predicate
 * is checked between steps, and false aborts with CancellationException. An uninitialized book
 * skips sync, and sync failures are returned in the result rather than thrown.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import drabenor.windows.data.DesktopContactBookStore
import drabenor.windows.model.WindowsImportedContact

internal class DesktopContactBook(
    private val store: DesktopContactBookStore = DesktopContactBookStore(),
) {
    private val mutex = Mutex()
    /**
     * Volatile because resetSession writes it without the mutex; clearing it makes the next access
     * build a new sync.
     */
    @Volatile
    private var binding: Binding? = null

    fun resetSession() {
        binding = null
    }

    suspend fun access(
        accountId: String,
        token: String,
        transport: Any,
        current: () -> Boolean,
        send: suspend (String, Set<String>, Long) -> Unit,
        change: ((List<WindowsImportedContact>) -> List<WindowsImportedContact>)? = null,
    ): DesktopContactBookResult = mutex.withLock {
        current.ensureCurrent()
        val book = withContext(Dispatchers.IO) {
            current.ensureCurrent()
            if (change == null) store.load(accountId) else store.update(accountId, change)
        }
        current.ensureCurrent()
        if (!book.initialized) return DesktopContactBookResult(book)
        // The sync session is reused only while account, token and transport stay the same.
        val currentBinding = binding?.takeIf {
            it.accountId == accountId && it.token == token && it.transport === transport
        }
        // The first lambda reloads the book on every call to collect its phone hashes, and fails
        // if the book is no longer initialized.
        val sync = currentBinding?.sync ?: PalProfileContactSync(
            { val snapshot = store.load(accountId); if (!snapshot.initialized) error("Check failed."); snapshot.contacts.flatMap { it.phoneHashes }.toSet() },
            { store.nextRevision(accountId) },
            send,
        ).also { binding = Binding(accountId, token, transport, it) }
        val syncError = try {
            withContext(Dispatchers.IO) { sync.refresh(token, current) }; null
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            error
        }
        current.ensureCurrent()
        return DesktopContactBookResult(book, syncError)
    }

    private fun (() -> Boolean).ensureCurrent() {
        if (!invoke()) throw CancellationException("Account changed")
    }

    private data class Binding(val accountId: String, val token: String, val transport: Any, val sync: PalProfileContactSync)
}
