/*
 * Keeps assistant snapshots and drafts in one JSON document, held in memory and stored
 * DPAPI-encrypted in journal.dpapi. Construction locks command.lock exclusively, then either loads
 * and validates the journal or starts an empty version-1 one. Each save changes the in-memory root
 * and rewrites the whole file. The lock lasts until close.
 */
package drabenor.windows.support

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import org.json.JSONObject

class AssistantFileJournal(
    private val directory: File,
    private val protect: (ByteArray) -> ByteArray = { Crypt32Util.cryptProtectData(it) },
    private val unprotect: (ByteArray) -> ByteArray = { Crypt32Util.cryptUnprotectData(it) },
) : AssistantJournal, AutoCloseable {
    private val file = File(directory, "journal.dpapi")
    private val channel: FileChannel
    private val lock: FileLock
    private val root: JSONObject

    init {
        directory.mkdirs()
        channel = FileChannel.open(
            File(directory, "command.lock").toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        )
        try {
            // tryLock gives null when another process holds the lock;
            // OverlappingFileLockException, which is mapped below, means this JVM already holds
            // it.
            lock = channel.tryLock() ?: throw SupportAssistantFailure("COMMAND_BUSY")
            root = if (file.exists()) {
                val length = file.length()
                // Only files from 1 byte to 16 MiB are read; any other size is JOURNAL_INVALID.
                assistantRequire(length in 1..16_777_216L, "JOURNAL_INVALID")
                JSONObject(String(unprotect(file.readBytes()), Charsets.UTF_8)).apply {
                    assistantRequire(getInt("version") == 1, "JOURNAL_INVALID")
                    getJSONObject("snapshots")
                    getJSONObject("drafts")
                }
            } else {
                JSONObject().put("version", 1).put("snapshots", JSONObject()).put("drafts", JSONObject())
            }
        } catch (error: Throwable) {
            channel.close()
            if (error is OverlappingFileLockException) throw SupportAssistantFailure("COMMAND_BUSY")
            throw error
        }
    }

    override fun snapshot(id: String): JSONObject? =
        root.getJSONObject("snapshots").optJSONObject(id)?.copyJson()

    override fun draft(id: String): JSONObject? =
        root.getJSONObject("drafts").optJSONObject(id)?.copyJson()

    override fun drafts(): List<JSONObject> {
        val drafts = root.getJSONObject("drafts")
        return drafts.keys().asSequence().map { drafts.getJSONObject(it).copyJson() }.toList()
    }

    override fun saveSnapshot(id: String, value: JSONObject) {
        val snapshots = root.getJSONObject("snapshots")
        // Snapshots more than 30 minutes older than the new one are dropped.
        val oldest = value.getLong("createdAt") - 1_800_000L
        val expired = snapshots.keys().asSequence()
            .filter { snapshots.getJSONObject(it).getLong("createdAt") < oldest }
            .toList()
        for (conversationId in expired) snapshots.remove(conversationId)
        // Eviction runs first to free room; replacing an existing id passes even at 512 entries.
        assistantRequire(snapshots.has(id) || snapshots.length() < 512, "SNAPSHOT_LIMIT")
        snapshots.put(id, value.copyJson())
        persist()
    }

    override fun saveDraft(id: String, value: JSONObject) {
        val drafts = root.getJSONObject("drafts")
        // Same replace rule as for snapshots, with a cap of 2000 drafts.
        assistantRequire(drafts.has(id) || drafts.length() < 2000, "JOURNAL_FULL")
        drafts.put(id, value.copyJson())
        persist()
    }

    private fun persist() {
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        assistantRequire(bytes.size <= 12_000_000, "JOURNAL_FULL")
        val encrypted = protect(bytes)
        // The temp file sits in the same directory, is forced to disk, and is then atomically
        // renamed over journal.dpapi, so the old journal stays intact if writing fails.
        val temporary = Files.createTempFile(directory.toPath(), ".journal-", ".tmp")
        try {
            FileChannel.open(temporary, StandardOpenOption.WRITE).use { writer ->
                val buffer = ByteBuffer.wrap(encrypted)
                while (buffer.hasRemaining()) writer.write(buffer)
                writer.force(true)
            }
            Files.move(
                temporary,
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // This is a no-op after a successful move; otherwise it removes the leftover temp
            // file.
            Files.deleteIfExists(temporary)
        }
    }

    override fun close() {
        lock.release()
        channel.close()
    }
}
