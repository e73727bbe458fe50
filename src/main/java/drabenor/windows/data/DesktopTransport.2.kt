package drabenor.windows.data

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

/** Extracts the bundled native transport into a durable local executable path. */
fun installBundledTransport(resource: InputStream, targetDirectory: File): File? =
    runCatching {
        Files.createDirectories(targetDirectory.toPath())
        // The process id and nanosecond timestamp make the temp name unique, so concurrent
        // installs do not overwrite each other's partial copy.
        val temporary = targetDirectory.resolve(
            "drabenor-desktop-transport-${ProcessHandle.current().pid()}-${System.nanoTime()}.tmp",
        )
        val digest = MessageDigest.getInstance("SHA-256")
        resource.use { input ->
            DigestInputStream(input, digest).use { verified ->
                Files.copy(verified, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // The first 10 digest bytes give a 20-character hex name, so the same bundled content
        // always maps to the same file.
        val fingerprint = digest.digest()
            .take(10)
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        val target = targetDirectory.resolve("drabenor-desktop-transport-$fingerprint.exe")
        // An existing file of equal length is reused as-is, and the fresh copy is dropped.
        if (target.isFile && target.length() == temporary.length()) {
            Files.deleteIfExists(temporary.toPath())
        } else {
            runCatching {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }.onFailure {
                // If an atomic replace is unsupported or fails, fall back to a plain replacing
                // move.
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // Any failure yields null, as does a path that is not a regular file.
        target
    }.getOrNull()?.takeIf(File::isFile)
