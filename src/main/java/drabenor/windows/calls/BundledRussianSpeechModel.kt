/*
 * Installs the bundled Russian speech model under the user's local application data folder and
 * returns its directory. An existing install is reused only if its .ready marker holds the
 * expected archive hash and every required file is non-empty. Otherwise the classpath archive is
 * hashed while it is copied into a unique staging folder. It is then checked, extracted and
 * marked, and the staging folder is moved into place. Calls are serialized on the object, and any
 * failure deletes the staging folder before rethrowing.
 */
package drabenor.windows.calls

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.ZipInputStream

internal object BundledRussianSpeechModel {
    private const val MODEL_RESOURCE = "call-safety/vosk-model-small-ru-0.22.zip"
    private const val MODEL_ARCHIVE_ROOT = "vosk-model-small-ru-0.22"
    private const val MODEL_ARCHIVE_SHA256 =
        "961D5FF98A17F4AA6DE69864D0AA71FA5BAC682301D2B5D17A3F24C5C99A46D4"
    private const val MODEL_INSTALL_DIRECTORY =
        "vosk-model-small-ru-0.22-961d5ff9"
    private val REQUIRED_MODEL_FILES = listOf(
        "am/final.mdl",
        "conf/model.conf",
        "conf/mfcc.conf",
        "graph/HCLr.fst",
        "graph/Gr.fst",
        "graph/phones/word_boundary.int",
        "ivector/final.ie",
    )

    /**
     * Synchronized so two callers in this process cannot extract into or replace the destination
     * at the same time.
     */
    @Synchronized
    fun prepare(): File {
        // Falls back to user.home/AppData/Local when LOCALAPPDATA is unset or blank.
        val localAppData = System.getenv("LOCALAPPDATA")
            ?.takeIf(String::isNotBlank)
            ?.let(::File)
            ?: File(System.getProperty("user.home"), "AppData/Local")
        val root = localAppData.resolve("DrabeNor/call-safety")
        val destination = root.resolve(MODEL_INSTALL_DIRECTORY)
        val marker = destination.resolve(".ready")
        // The marker is written last during install, so a matching marker means a previous run
        // finished; the file check also catches files removed later.
        if (marker.isFile &&
            marker.readText().trim() == MODEL_ARCHIVE_SHA256 &&
            modelLooksComplete(destination)
        ) {
            return destination
        }

        Files.createDirectories(root.toPath())
        // The process id and nanoTime give each attempt its own staging folder, so concurrent
        // processes do not extract into the same place.
        val staging = root.resolve(
            ".$MODEL_INSTALL_DIRECTORY-${ProcessHandle.current().pid()}-${System.nanoTime()}",
        )
        removeExactTree(staging)
        Files.createDirectories(staging.toPath())
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val verifiedArchive = staging.resolve(".model.zip")
            // DigestInputStream updates the digest as bytes pass through, so the archive is hashed
            // during the copy instead of being read twice; a null resource stream raises the
            // missing-resource error.
            BundledRussianSpeechModel::class.java.classLoader
                .getResourceAsStream(MODEL_RESOURCE)
                ?.use { input ->
                    DigestInputStream(input.buffered(), digest).use { verified ->
                        FileOutputStream(verifiedArchive).buffered().use { verified.copyTo(it) }
                    }
                } ?: error("Russian speech model resource is missing")
            // Case is ignored because toHex yields lowercase while the constant is uppercase.
            check(digest.digest().toHex().equals(MODEL_ARCHIVE_SHA256, ignoreCase = true)) {
                "Russian speech model checksum mismatch"
            }
            ZipInputStream(FileInputStream(verifiedArchive).buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val relative = normalizedModelEntry(entry.name) ?: continue
                    // Canonical resolution collapses .. segments, so the check fails for any entry
                    // that would land outside staging.
                    val target = staging.resolve(relative).canonicalFile
                    check(target.toPath().startsWith(staging.canonicalFile.toPath())) {
                        "Unsafe speech model archive path"
                    }
                    if (entry.isDirectory) {
                        Files.createDirectories(target.toPath())
                    } else {
                        Files.createDirectories(target.parentFile.toPath())
                        FileOutputStream(target).buffered().use { zip.copyTo(it) }
                    }
                    zip.closeEntry()
                }
            }
            Files.deleteIfExists(verifiedArchive.toPath())
            check(modelLooksComplete(staging)) { "Extracted speech model is incomplete" }
            // The marker is written only after the completeness check passes, which the reuse test
            // at the top relies on.
            staging.resolve(".ready").writeText(MODEL_ARCHIVE_SHA256)
            removeExactTree(destination)
            // An atomic rename is tried first; if it throws, a plain move is used instead.
            runCatching {
                Files.move(
                    staging.toPath(),
                    destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }.getOrElse {
                Files.move(staging.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            destination
        } catch (error: Throwable) {
            removeExactTree(staging)
            throw error
        }
    }

    /**
     * Maps an entry name to a path relative to the model root, or null to skip it.
     * vosk-model-small-ru-0.22/am/final.mdl gives am/final.mdl, while vosk-model-small-ru-0.22/
     * and the bare root name both give null. Backslashes become slashes and leading slashes are
     * dropped first.
     */
    private fun normalizedModelEntry(name: String): String? {
        val clean = name.replace('\\', '/').trimStart('/')
        if (clean.isBlank()) return null
        val withoutRoot = clean.removePrefix("$MODEL_ARCHIVE_ROOT/")
        return withoutRoot.takeUnless { it.isBlank() || it == MODEL_ARCHIVE_ROOT }
    }

    private fun modelLooksComplete(directory: File): Boolean =
        REQUIRED_MODEL_FILES.all { required ->
            directory.resolve(required).let { it.isFile && it.length() > 0L }
        }

    /**
     * walkBottomUp visits children before their parent, so each directory is already empty when it
     * is deleted.
     */
    private fun removeExactTree(target: File) {
        if (!target.exists()) return
        target.walkBottomUp().forEach { Files.deleteIfExists(it.toPath()) }
    }

    /**
     * Masking to 0..255 makes negative bytes format as two hex digits, so -1 becomes ff.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        val value = byte.toInt() and 0xff
        "%02x".format(value)
    }
}
