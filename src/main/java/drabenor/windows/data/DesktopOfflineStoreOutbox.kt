/*
 * Lists an account's queued messages under the store's lock. Entries that fail to decrypt or parse
 * are skipped instead of failing the whole list.
 */
package drabenor.windows.data

import java.io.File
import java.time.Instant

import org.json.JSONObject

private class DesktopOfflineStoreOutbox(private val store: DesktopOfflineStore, private val accountId: String) {
    suspend operator fun invoke(): List<DesktopOutboxMessage> = synchronized(store.lock) {
        val directory = store.accountDirectory(accountId, false) ?: return@synchronized emptyList()
        val outbox = directory.resolve("outbox").takeIf(File::isDirectory) ?: return@synchronized emptyList()
        val key = store.accountKey(directory)
        // Sorts by createdAt, and a value that Instant.parse rejects counts as Instant.MIN, so
        // such messages come first.
        outbox.listFiles { file -> file.isFile && file.name.endsWith(".entry") }.orEmpty().mapNotNull { file ->
            runCatching { store.parseOutbox(JSONObject(String(store.decryptBytes(key, file.readBytes()), Charsets.UTF_8))) }.getOrNull()
        }.sortedBy { runCatching { Instant.parse(it.createdAt) }.getOrDefault(Instant.MIN) } } }
