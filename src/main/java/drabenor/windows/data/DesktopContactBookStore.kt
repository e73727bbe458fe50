/*
 * Keeps one contact book per account as a DPAPI-protected JSON file whose name is the SHA-256 hex
 * of the account id. load reads the file, decrypts and checks it, then rebuilds a snapshot. update
 * and nextRevision load the current book, derive a new one and hand it to write, which swaps the
 * file in through a temporary sibling. The public methods lock on the same store instance, so
 * their read-modify-write steps do not interleave within one object. The encryption and clock
 * functions are constructor parameters and can be replaced.
 */
package drabenor.windows.data

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.WindowsImportedContact
import drabenor.windows.model.mergeDesktopContacts

/**
 * Конкурентно безопасное DPAPI-хранилище телефонной книги пользователя ПК.
 * Ссылки на профили хранятся вместе с контактом.
 */
class DesktopContactBookStore(
    private val root: File = File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "DrabeNor/contact-books"),
    private val protect: (ByteArray) -> ByteArray = { Crypt32Util.cryptProtectData(it) },
    private val unprotect: (ByteArray) -> ByteArray = { Crypt32Util.cryptUnprotectData(it) },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    @Synchronized
    fun load(accountId: String): DesktopContactBookSnapshot {
        // A missing file gives an empty, uninitialized snapshot with revision 0, so callers can
        // tell "never stored" apart from "stored empty".
        val file = target(accountId); if (!file.exists()) return DesktopContactBookSnapshot()
        return try {
            // One byte over the limit is read so that an oversized file is detected.
            val encrypted = FileInputStream(file).use { it.readNBytes(MAX_BYTES + 1) }
            require(encrypted.size <= MAX_BYTES)
            val plain = unprotect(encrypted)
            try {
                require(plain.size <= MAX_BYTES)
                val body = JSONObject(String(plain, Charsets.UTF_8))
                // The owner check rejects a file whose stored owner differs from the requested
                // account, even though the file name matched.
                require(body.getInt("version") == 1 && body.getString("owner") == accountId)
                val revision = body.getLong("revision")
                require(revision >= 0L)
                val array = body.getJSONArray("contacts")
                require(array.length() <= 30_000)
                // Stored contacts are passed through mergeDesktopContacts against an empty base,
                // the same step update applies before writing.
                DesktopContactBookSnapshot(mergeDesktopContacts(emptyList(), buildList(array.length()) {
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        val phonesArray = item.getJSONArray("phones")
                        require(phonesArray.length() <= 30_000)
                        val profiles = item.optJSONObject("profiles")
                        // An absent "profiles" key gives an empty map, but a key whose value is
                        // not an object fails the whole load.
                        require(!item.has("profiles") || profiles != null)
                        add(WindowsImportedContact(
                            name = item.getString("name"),
                            phones = List(phonesArray.length()) { idx -> phonesArray.getString(idx) },
                            phoneHashes = emptyList(),
                            profileLinks = profiles?.keySet()?.associateWith { profiles.getString(it) } ?: emptyMap(),
                        ))
                    }
                }), revision, initialized = true)
            } finally { plain.fill(0) }
        } catch (error: Exception) {
            // Any failure here becomes this IOException: missing fields, a wrong owner, oversized
            // data or DPAPI errors. load never writes, so the file on disk is left as it was.
            throw IOException("Не удалось открыть сохранённые контакты. Исходная книга не изменена.")
        }
    }

    @Synchronized
    fun update(accountId: String, change: (List<WindowsImportedContact>) -> List<WindowsImportedContact>): DesktopContactBookSnapshot {
        val current = load(accountId)
        // A book saved for the first time becomes initialized here even when the change returns no
        // contacts.
        val updated = current.copy(contacts = mergeDesktopContacts(emptyList(), change(current.contacts)), initialized = true)
        // Data class equality skips the write when neither contacts nor the initialized flag
        // changed, so a no-op change leaves the file untouched.
        if (updated != current) write(accountId, updated)
        return updated
    }

    @Synchronized
    fun nextRevision(accountId: String): Long {
        val current = load(accountId)
        check(current.initialized) { "Телефонная книга ещё не добавлена" }
        check(current.revision < Long.MAX_VALUE) { "Не удалось обновить версию телефонной книги" }
        // The revision tracks the clock but always grows. With now=1000 and revision 5 the result
        // is 1000. With now=3 and revision 5 it is 6. It is never below 1.
        val next = maxOf(now(), current.revision + 1L, 1L)
        write(accountId, current.copy(revision = next))
        return next
    }

    private fun target(accountId: String): File {
        require(accountId.isNotBlank())
        val hash = MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return root.resolve("$hash.dpapi")
    }

    private fun write(accountId: String, book: DesktopContactBookSnapshot) {
        val json = JSONObject().put("version", 1).put("owner", accountId).put("revision", book.revision)
            .put("contacts", JSONArray(book.contacts.map { contact -> JSONObject()
                .put("name", contact.name)
                .put("phones", JSONArray(contact.phones))
                .put("profiles", JSONObject(contact.profileLinks))
            }))
        val plain = json.toString().toByteArray(Charsets.UTF_8)
        // The plaintext JSON is zeroed after encryption, even when the size check or protect
        // throws.
        val encrypted = try { require(plain.size <= MAX_BYTES); protect(plain) } finally { plain.fill(0) }
        if (encrypted.size > MAX_BYTES) throw IllegalArgumentException("Телефонная книга слишком большая")
        val destination = target(accountId).toPath()
        Files.createDirectories(destination.parent)
        // The random part keeps concurrent writers apart. The sibling location keeps the move on
        // the same volume as the destination.
        val temporary = destination.resolveSibling(".${destination.fileName}.${UUID.randomUUID()}.part")
        try {
            // CREATE_NEW fails rather than reusing an existing file. force(true) flushes the data
            // before the file is moved into place.
            FileChannel.open(temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE).use { channel ->
                val buffer = ByteBuffer.wrap(encrypted)
                while (buffer.hasRemaining()) channel.write(buffer)
                channel.force(true)
            }
            // Without atomic move support, a plain replacing move is used instead. The finally
            // block then removes the temporary file only if it was never moved.
            try { Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
            catch (e: AtomicMoveNotSupportedException) { Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING) }
        } finally { Files.deleteIfExists(temporary) }
    }

    // Both the encrypted and the plaintext forms are limited to 20 MiB when reading and when
    // writing.
    private companion object { const val MAX_BYTES = 20 * 1024 * 1024 }
}
