/*
 * Sends an account token's contact hashes only when the token or hash set differs from the last
 * successful send, one refresh at a time under a mutex. More than 30,000 hashes is rejected, and a
 * false stillCurrent before loading, after loading or after sending throws CancellationException.
 */
package drabenor.windows.state

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PalProfileContactSync(
    private val loadHashes: suspend () -> Set<String>,
    private val nextRevision: () -> Long,
    private val send: suspend (String, Set<String>, Long) -> Unit
) {
    private val mutex = Mutex()
    private var syncedToken: String? = null
    private var syncedHashes: Set<String>? = null

    suspend fun refresh(token: String, stillCurrent: () -> Boolean) = mutex.withLock {
        if (!stillCurrent()) throw CancellationException("Account changed")
        val hashes = loadHashes()
        if (hashes.size > 30_000) throw IllegalArgumentException("Слишком много контактов для синхронизации")
        if (!stillCurrent()) throw CancellationException("Account changed")
        if (syncedToken == token && syncedHashes == hashes) return@withLock
        val revision = nextRevision()
        send(token, hashes, revision)
        if (!stillCurrent()) throw CancellationException("Account changed")
        // Recorded only after send returns while still current, so a failed or cancelled send is
        // repeated in full next time.
        syncedToken = token
        syncedHashes = hashes.toSet()
    }
}
