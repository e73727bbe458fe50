/*
 * Keeps media per namespace encrypted on disk and hands out decrypted copies in a per-process
 * temporary folder. write encrypts into a temporary file, and commit moves it in only if the
 * namespace's generation counter still matches its value when the write began. purge and clearAll
 * raise that counter under the same lock. The AES key is loaded or created lazily by cacheKey and
 * kept in memory until clearAll drops it. createMaterializedMediaRoot builds the temporary folder
 * after sweeping away folders left by processes that have ended.
 */
package drabenor.windows.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import com.sun.jna.platform.win32.Crypt32Util

private const val MATERIALIZED_DIRECTORY_PREFIX = "drabenor-media-session-"

/**
 * 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
private const val LEGACY_MATERIALIZED_GRACE_MILLIS = 24 * 60 * 60 * 1_000L

/**
 * Captures the owner pid from names such as drabenor-media-session-pid-4242-<suffix>; names that
 * don't match give no pid.
 */
private val MATERIALIZED_DIRECTORY_PATTERN =
    Regex("""^drabenor-media-session-pid-(\d+)-.+$""")

internal fun createMaterializedMediaRoot(): File {
    val temporary = File(System.getProperty("java.io.tmpdir")).canonicalFile
    val currentPid = ProcessHandle.current().pid()
    val now = System.currentTimeMillis()

    // orEmpty covers listFiles returning null when the directory can't be listed.
    temporary.listFiles().orEmpty()
        .filter(File::isDirectory)
        .filter { it.name.startsWith(MATERIALIZED_DIRECTORY_PREFIX) }
        .forEach { directory ->
            val ownerPid = MATERIALIZED_DIRECTORY_PATTERN
                .matchEntire(directory.name)
                ?.groupValues
                ?.getOrNull(1)
                ?.toLongOrNull()
            val ownerStillRunning =
                if (ownerPid != null) {
                    try {
                        ProcessHandle
                            .of(ownerPid)
                            .map(ProcessHandle::isAlive)
                            .orElse(false)
                    } catch (e: Exception) {
                        // If the process state can't be checked, the directory counts as in use
                        // and is kept.
                        true
                    }
                } else {
                    // Directories without an owner pid are kept for a grace period.
                    now - directory.lastModified() < LEGACY_MATERIALIZED_GRACE_MILLIS
                }

            // A directory carrying this process's pid is never removed, even one left by an
            // earlier process with the same pid.
            if (ownerPid != currentPid && !ownerStillRunning) {
                directory.deleteRecursively()
            }
        }

    // The prefix ends in pid-<currentPid>- and createTempDirectory appends a random suffix, so
    // later sweeps can read the owner back from the name.
    return Files
        .createTempDirectory(
            temporary.toPath(),
            "$MATERIALIZED_DIRECTORY_PREFIX${"pid-$currentPid-"}",
        )
        .toFile()
}

/**
 * Media kept on disk under [root], one directory per namespace (an account), every file AES-GCM
 * encrypted with a per-root key that Windows DPAPI wraps. Readers get decrypted copies in a
 * materialized folder of this process, which close() removes.
 */
class EncryptedMediaCache(
    private val root: File = persistentMediaCacheRoot(),
) : AutoCloseable {
    private val lock = Any()
    private val random = SecureRandom()
    /**
     * The counter is raised by purge and clearAll. A write captures it at start, and commit
     * discards the result if it has changed.
     */
    private val generations = ConcurrentHashMap<String, Long>()
    /**
     * Volatile because materializedFolder reads it first without the lock.
     */
    @Volatile private var materializedRoot: File? = null
    private var key: ByteArray? = null

    /**
     * Encrypts into a temporary file first; the entry appears only if no purge of its namespace
     * ran meanwhile, so a purge never leaves a late write behind.
     */
    fun write(namespace: String, key: String, bytes: ByteArray) {
        val directory = namespaceDirectory(namespace).apply { mkdirs() }
        val pending = PendingMediaCacheWrite(
            namespace = namespace,
            directory = directory.name,
            fileName = stableName(key),
            generation = generations.getOrPut(namespace) { 0L },
            temporary = directory.resolve("${stableName(key)}.${UUID.randomUUID()}.tmp"),
        )
        try {
            // The file holds a 4-byte MAGIC, a 12-byte IV, then ciphertext plus a 16-byte tag. For
            // example, 100 input bytes give 4 + 12 + 100 + 16 = 132 bytes.
            pending.temporary.outputStream().buffered().use { raw ->
                val iv = ByteArray(GCM_IV_BYTES).also(random::nextBytes)
                raw.write(MAGIC)
                raw.write(iv)
                CipherOutputStream(raw, cipher(Cipher.ENCRYPT_MODE, cacheKey(), iv)).use { it.write(bytes) }
            }
            commit(pending)
        } finally {
            // After a successful commit the file has been moved and this delete does nothing;
            // otherwise it removes the discarded or partial file.
            pending.temporary.delete()
        }
    }

    /** A decrypted copy named [fileName] in this process's materialized folder, or null when not cached. */
    fun materialize(namespace: String, key: String, fileName: String): File? {
        val source = entryFile(namespace, key)
        if (!source.isFile) return null
        // Hashing namespace and key together gives the same key separate folders under different
        // namespaces.
        val folder = materializedFolder().resolve(stableName("$namespace\n$key")).apply { mkdirs() }
        val target = folder.resolve(fileName)
        // An existing copy is returned as is, without decrypting again.
        if (!target.isFile) {
            val temporary = folder.resolve("$fileName.${UUID.randomUUID()}.tmp")
            try {
                decryptFile(cacheKey(), source, temporary)
                // Because the move runs only after decryption finishes, target never holds partial
                // output, and an exception skips the move.
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                temporary.delete()
            }
        }
        return target
    }

    /** Drops one namespace; writes already under way for it are discarded when they finish. */
    fun purge(namespace: String) {
        synchronized(lock) {
            // merge sets an absent count to 1 or adds 1, so every write under way for this
            // namespace sees a changed generation at commit.
            generations.merge(namespace, 1L, Long::plus)
            namespaceDirectory(namespace).deleteRecursively()
        }
    }

    /** Drops every namespace and the key, so nothing written before can be read again. */
    fun clearAll() {
        synchronized(lock) {
            root.listFiles().orEmpty().filter { it.name.startsWith(NAMESPACE_PREFIX) }.forEach(File::deleteRecursively)
            // Writes under way captured their generation through getOrPut, so bumping every known
            // entry makes commit discard them, along with their bytes encrypted under the key
            // being dropped.
            generations.keys.forEach { generations.merge(it, 1L, Long::plus) }
            // Without the key file, the next cacheKey call generates a new key, so earlier files
            // can no longer be decrypted.
            root.resolve(KEY_FILE).delete()
            key = null
        }
        // Decrypted copies are removed outside the lock, and the folder itself stays for further
        // use.
        materializedRoot?.listFiles()?.forEach(File::deleteRecursively)
    }

    override fun close() {
        // A materialize call after close creates a new materialized root.
        materializedRoot?.deleteRecursively()
        materializedRoot = null
    }

    private fun commit(pending: PendingMediaCacheWrite) = synchronized(lock) {
        // A purge after the write began bumped the generation: the bytes belong to a dropped
        // namespace and are not kept.
        if ((generations[pending.namespace] ?: 0L) != pending.generation) return@synchronized
        val directory = root.resolve(pending.directory).apply { mkdirs() }
        val target = directory.resolve(pending.fileName)
        // An atomic replacing move is tried first, and if it fails, a plain replacing move is
        // used.
        runCatching {
            Files.move(pending.temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.getOrElse { Files.move(pending.temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    }

    /**
     * Once the root exists, the volatile read skips the lock. The second check under the lock
     * keeps two threads from each creating a root.
     */
    private fun materializedFolder(): File = materializedRoot ?: synchronized(lock) {
        materializedRoot ?: createMaterializedMediaRoot().also { materializedRoot = it }
    }

    private fun namespaceDirectory(namespace: String): File = root.resolve(NAMESPACE_PREFIX + stableName(namespace))

    private fun entryFile(namespace: String, key: String): File = namespaceDirectory(namespace).resolve(stableName(key))

    /**
     * The key file holds the DPAPI-wrapped AES key; the first use creates it. Every caller holds
     * the lock, so two callers cannot each generate a different key.
     */
    private fun cacheKey(): ByteArray = synchronized(lock) {
        key?.let { return@synchronized it }
        val keyFile = root.resolve(KEY_FILE)
        val loaded = if (keyFile.isFile) {
            // The file holds the DPAPI blob as Base64 text, and trim drops surrounding whitespace
            // such as a trailing newline.
            val protected = java.util.Base64.getDecoder().decode(keyFile.readText(Charsets.US_ASCII).trim())
            // A key unwrapped by DPAPI that is not 32 bytes fails with IllegalArgumentException.
            Crypt32Util.cryptUnprotectData(protected).also { require(it.size == KEY_BYTES) }
        } else {
            val generated = ByteArray(KEY_BYTES).also(random::nextBytes)
            root.mkdirs()
            val encoded = java.util.Base64.getEncoder().encodeToString(Crypt32Util.cryptProtectData(generated))
            val temporary = root.resolve("$KEY_FILE.${UUID.randomUUID()}.tmp")
            try {
                temporary.writeText(encoded, Charsets.US_ASCII)
                // Writing under a temporary name and moving it means the key file is never seen
                // half written.
                Files.move(temporary.toPath(), keyFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } finally {
                temporary.delete()
            }
            generated
        }
        loaded.also { key = it }
    }

    private fun decryptFile(key: ByteArray, source: File, target: File) {
        source.inputStream().buffered().use { raw ->
            val magic = raw.readNBytes(MAGIC.size)
            require(magic.contentEquals(MAGIC)) { "Неизвестный формат шифрования" }
            val iv = raw.readNBytes(GCM_IV_BYTES)
            // readNBytes returns fewer bytes when the file ends early, and this check turns that
            // into an error.
            require(iv.size == GCM_IV_BYTES) { "Повреждён зашифрованный файл" }
            CipherInputStream(raw, cipher(Cipher.DECRYPT_MODE, key, iv)).use { decrypted ->
                target.outputStream().buffered().use { decrypted.copyTo(it) }
            }
        }
    }

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // A 128-bit tag, matching the 16 bytes appended on encryption.
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            // Both directions use the same constant AAD, so a file encrypted with other AAD fails
            // authentication.
            updateAAD(AAD)
        }

    /**
     * The SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, cut to the first 40 (160
     * bits), gives a fixed-length name for any string.
     */
    private fun stableName(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }.take(40)

    private companion object {
        // 32 bytes gives an AES-256 key.
        const val KEY_BYTES = 32
        const val GCM_IV_BYTES = 12
        const val KEY_FILE = "media-key.dpapi"
        const val NAMESPACE_PREFIX = "ns-"
        val MAGIC = byteArrayOf('P'.code.toByte(), 'C'.code.toByte(), 'M'.code.toByte(), '1'.code.toByte())
        val AAD = "drabenor-windows-media-v2".toByteArray(Charsets.US_ASCII)
    }
}
