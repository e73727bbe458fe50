/*
 * Verifies an installed Windows release against a signed passport file and reports a short
 * summary. measure reads the passport under the root and checks its Ed25519 signature with the
 * trusted key named by keySha256. It then checks the signed manifest's version, runtime list and
 * each listed file's path, size and SHA-256, and requires the files on disk to be exactly the
 * listed ones plus the passport. On success it stores a size and modification stamp for every
 * checked file, and later calls return a copy of the cached result while those stamps still match.
 */
package drabenor.windows.data

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * versionCode and versionName must equal the manifest's values exactly, and a null root makes
 * every measurement fail.
 */
class WindowsReleaseIdentity(
    private val root: java.nio.file.Path? = installedRoot(),
    private val publicKeys: Map<String, ByteArray> = WindowsUpdateClient.defaultTrustedManifestKeys(),
    private val versionCode: Int = 133,
    private val versionName: String = "0.3.128",
) {
    /**
     * Size and modification time in milliseconds taken when the file was measured; the cache check
     * compares the live file against these.
     */
    private data class Entry(val path: java.nio.file.Path, val size: Long, val modified: Long)
    private var cached: JSONObject? = null
    private var cachedAt = 0L
    /**
     * One entry per manifest file plus the passport, so its size also equals the count imageFiles
     * returns for an unchanged tree.
     */
    private var stamps = listOf<Entry>()

    /**
     * Synchronized because cached, cachedAt and stamps are read and replaced together; any failed
     * require throws after cached was cleared, so the next call measures again.
     */
    @Synchronized
    fun measure(): JSONObject {
        val now = System.nanoTime()
        // Reuse the last measurement for up to 30 seconds while no measured file has changed.
        cached?.let { result ->
            val unchanged = now - cachedAt < 30_000_000_000L && stamps.all { item ->
                java.nio.file.Files.isRegularFile(item.path, java.nio.file.LinkOption.NOFOLLOW_LINKS) &&
                    java.nio.file.Files.size(item.path) == item.size &&
                    java.nio.file.Files.getLastModifiedTime(item.path, java.nio.file.LinkOption.NOFOLLOW_LINKS).toMillis() == item.modified
            } && imageFiles(root!!).size == stamps.size
            // A fresh copy is returned, so changes a caller makes do not reach the cache.
            if (unchanged) return JSONObject(result.toString())
        }
        cached = null
        val verifiedRoot = root
            ?: throw IllegalArgumentException("windows_release_missing")
        // toRealPath resolves links in the root itself, so the later startsWith checks compare
        // against the real location.
        val normalizedRoot = verifiedRoot.toRealPath()
        val passportPath = normalizedRoot.resolve(PASSPORT_PATH)
        // The size is checked before reading, so an empty passport or one over 512,000 bytes is
        // rejected without being parsed.
        require(java.nio.file.Files.size(passportPath) in 1..MAX_PASSPORT_BYTES)
        val outer = JSONObject(java.nio.file.Files.readString(passportPath))
        // Exactly these four keys are allowed; an extra or missing key fails.
        require(outer.keySet() == setOf("schema", "payloadB64", "signatureB64", "keySha256") && outer.getString("schema") == SCHEMA)
        val payload = Base64.getDecoder().decode(outer.getString("payloadB64"))
        // X.509 SubjectPublicKeyInfo header followed by the raw 32-byte Ed25519 key.
        val signingKey = KeyFactory.getInstance("Ed25519").generatePublic(
            X509EncodedKeySpec(byteArrayOf(
                0x30,0x2a,0x30,0x05,0x06,0x03,0x2b,0x65,0x70,0x03,0x21,0x00,
                *requireNotNull(publicKeys[outer.getString("keySha256")]),
            ))
        )
        val verifier = Signature.getInstance("Ed25519").apply { initVerify(signingKey) }
        // The signed bytes are the schema string, a zero byte, then the payload, so a signature
        // made over the payload alone does not verify.
        verifier.update("drabenor.windows.release-passport.v1".toByteArray(Charsets.UTF_8) + byteArrayOf(0) + payload)
        require(verifier.verify(Base64.getDecoder().decode(outer.getString("signatureB64")))) { "windows_release_signature_invalid" }
        val manifest = JSONObject(String(payload, Charsets.UTF_8))
        // The is Int check rejects a versionCode stored as a string or fractional number, which
        // getInt would still read as a number.
        require(manifest.keySet() == setOf("versionCode", "versionName", "files", "callProtection") &&
            manifest.get("versionCode") is Int &&
            manifest.getInt("versionCode") == versionCode && manifest.getString("versionName") == versionName)
        val runtimes = manifest.getJSONObject("callProtection").getJSONArray("modelRuntimes")
        // The list must be exactly 1 then 2, in that order, with nothing else.
        require((0 until runtimes.length()).map(runtimes::get) == listOf(1, 2))
        val files = manifest.getJSONArray("files")
        // Three is the least count that can hold the required launcher, jar and JVM library
        // checked below.
        require(files.length() in 3..MAX_FILES)
        val listed = linkedSetOf<String>()
        val measured = files.run {
            (0 until length()).map { index ->
                val item = getJSONObject(index)
                require(item.keySet() == setOf("path", "size", "sha256"))
                val relativeText = item.getString("path")
                // Paths are compared lowercased, so two entries differing only by case count as
                // duplicates and fail.
                require(validRelativePath(relativeText) && listed.add(relativeText.lowercase()))
                val path = normalizedRoot.resolve(relativeText).normalize()
                // The path must stay under the root both as written and after resolving links, and
                // must be a regular file rather than a link.
                require(path.startsWith(normalizedRoot) && java.nio.file.Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS) && path.toRealPath().startsWith(normalizedRoot))
                val expectedSize = item.get("size")
                require((expectedSize is Int || expectedSize is Long) &&
                    item.getLong("size") == java.nio.file.Files.size(path))
                val firstModified = java.nio.file.Files.getLastModifiedTime(path, java.nio.file.LinkOption.NOFOLLOW_LINKS).toMillis()
                require(hashFile(path) == item.getString("sha256")) { "windows_release_file_mismatch" }
                // The modification time is read before and after hashing; if the file changed
                // while being hashed, the entry fails.
                require(firstModified == java.nio.file.Files.getLastModifiedTime(path, java.nio.file.LinkOption.NOFOLLOW_LINKS).toMillis())
                Entry(path, java.nio.file.Files.size(path), firstModified)
            }
        }
        // These names are lowercase to match listed; for version 0.3.128 the jar entry must be
        // app/drabenorwindows-0.3.128.jar.
        require("drabenor.exe" in listed &&
            "app/drabenorwindows-$versionName.jar" in listed &&
            "runtime/bin/server/jvm.dll" in listed)
        val discovered = imageFiles(normalizedRoot)
            .map { normalizedRoot.relativize(it).toString().replace('\\', '/').lowercase() }.toSet()
        // Any file on disk that is not listed, or any listed file not found by the walk, fails
        // here.
        require(discovered == listed + PASSPORT_PATH.lowercase()) { "windows_release_file_set_mismatch" }
        val passport = Entry(passportPath, java.nio.file.Files.size(passportPath),
            java.nio.file.Files.getLastModifiedTime(passportPath, java.nio.file.LinkOption.NOFOLLOW_LINKS).toMillis())
        val result = JSONObject()
            .put("windowsIdentityStatus", "measured")
            .put("windowsReleaseSha256", digest(payload))
            .put("windowsFileCount", files.length())
        stamps = measured + passport
        cached = result
        // cachedAt is the start of this call, so the 30 second window counts from before the files
        // were hashed.
        cachedAt = now
        return JSONObject(result.toString())
    }

    companion object {
        const val SCHEMA = "drabenor.windows.release-passport.v1"
        const val PASSPORT_PATH = "app/DrabeNor.release.json"
        private const val PACKAGING_METADATA_PATH = "app/.jpackage.xml"
        private const val MAX_FILES = 2_048
        private const val MAX_PASSPORT_BYTES = 500L * 1024L
        /**
         * Lowercase hex with two digits per byte, so 64 characters for SHA-256.
         */
        fun digest(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun validRelativePath(path: String): Boolean {
            // Up to 240 characters drawn from letters, digits, underscore, dot, slash, plus, space
            // and hyphen; backslashes and colons are rejected.
            if (path.length !in 1..240 || !path.matches(Regex("[A-Za-z0-9_./+ -]+"))) return false
            val parts = path.split('/')
            // Empty parts catch leading, trailing or doubled slashes, as in app//x; the passport
            // itself may not be listed in any letter case.
            return parts.none { it in setOf("", ".", "..") || it.endsWith('.') || it.endsWith(' ') } &&
                !path.equals(PASSPORT_PATH, ignoreCase = true)
        }
        /**
         * For <root>/app/DrabeNorWindows-0.3.128.jar this returns <root>. Any other jar name gives
         * null, and measure then throws windows_release_missing.
         */
        private fun installedRoot(): java.nio.file.Path? = runCatching {
            java.nio.file.Path.of(WindowsReleaseIdentity::class.java.protectionDomain.codeSource.location.toURI())
                .takeIf { it.fileName.toString() == "DrabeNorWindows-0.3.128.jar" }?.parent?.parent
        }.getOrNull()
        /**
         * Any symbolic link in the tree throws. The packaging metadata is skipped, and
         * app/.package must contain exactly "DrabeNor" and is also skipped.
         */
        private fun imageFiles(root: java.nio.file.Path) = java.nio.file.Files.walk(root).use { walk ->
            walk.peek { path -> require(!java.nio.file.Files.isSymbolicLink(path)) }
                .filter { java.nio.file.Files.isRegularFile(it, java.nio.file.LinkOption.NOFOLLOW_LINKS) }
                .filter {
                    // Separators are normalized but case is kept, so these two special paths only
                    // match when spelled exactly.
                    when (root.relativize(it).toString().replace('\\', '/')) {
                        PACKAGING_METADATA_PATH -> false
                        "app/.package" -> { require(java.nio.file.Files.size(it) == 8L && java.nio.file.Files.readString(it) == "DrabeNor"); false }
                        else -> true
                    }
                }.toList()
        }
        /**
         * Reads in 128 KiB blocks so large files are hashed without loading them whole; the hex
         * output has the same format as digest.
         */
        private fun hashFile(path: java.nio.file.Path): String {
            val digest = MessageDigest.getInstance("SHA-256")
            java.nio.file.Files.newInputStream(path).buffered().use { stream ->
                val buffer = ByteArray(128 * 1024)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
