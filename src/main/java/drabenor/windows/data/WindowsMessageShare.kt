/*
 * Runs a bundled helper executable to share a message through Windows. The helper is first
 * extracted to a cache file named after its SHA-256. Next it is started, sent a JSON payload on
 * stdin, and its stdout is read as one event per line. open does the blocking work on the IO
 * dispatcher and passes each event to onEvent as it arrives. It returns the last event read, or
 * EXPIRED if the process runs past 310 seconds.
 */
package drabenor.windows.data

import com.sun.jna.Native
import com.sun.jna.Pointer
import java.awt.Window
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class WindowsMessageShare {
    suspend fun open(
        parent: Window,
        step: ExternalMessageStep,
        onEvent: (WindowsShareEvent) -> Unit,
    ): WindowsShareEvent {
        // A displayable window has a native handle, whose numeric value becomes the owner field in
        // the payload.
        require(parent.isDisplayable)
        val owner = Pointer.nativeValue(Native.getWindowPointer(parent))
        return runInterruptible(Dispatchers.IO) {
            val executable = extractHelper()
            val payload = windowsSharePayload(owner, step)
            val process = ProcessBuilder(executable.absolutePath)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            try {
                // The reader runs on its own virtual thread so stdout is drained while the payload
                // is written. If the stream ends before any full line, the result stays FAILED.
                val reader = FutureTask {
                    var result = WindowsShareEvent.FAILED
                    val line = StringBuilder()
                    var total = 0
                    process.inputStream.use { input ->
                        while (true) {
                            val value = input.read()
                            if (value < 0) break
                            total++
                            check(total <= 2_048) { "Некорректный ответ окна отправки" }
                            if (value == '\n'.code) {
                                result = windowsShareEvent(line.toString())
                                    ?: error("Некорректный ответ окна отправки")
                                line.setLength(0)
                                onEvent(result)
                            } else {
                                check(value in 'a'.code..'z'.code)
                                line.append(value.toChar())
                            }
                        }
                    }
                    result
                }
                Thread.ofVirtual().name("drabenor-share-result").start(reader)
                process.outputStream.use { it.write(payload) }
                // A timeout gives EXPIRED without waiting for the reader; otherwise the reader
                // gets up to 5 seconds to reach end of stream.
                if (!process.waitFor(310, TimeUnit.SECONDS)) WindowsShareEvent.EXPIRED
                else reader.get(5, TimeUnit.SECONDS)
            } finally {
                // The process is killed on timeout, on any exception, and when cancellation
                // interrupts the wait.
                if (process.isAlive) process.destroyForcibly()
            }
        }
    }

    internal fun extractHelper(): File {
        val resource = "windows-x64/drabenor-share-helper.exe"
        // Reading one byte past the 4194304 limit lets the size check below reject an oversized
        // resource instead of truncating it.
        val bytes = javaClass.classLoader.getResourceAsStream(resource)?.use { input ->
            input.readNBytes(4_194_305)
        } ?: error("Отправка через Windows недоступна в этой версии ПалКонт")
        require(bytes.size in 1..4_194_304)
        val sha256 = MessageDigest.getInstance("SHA-256")
        val digest = sha256.digest(bytes)
        val fingerprint = digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
        val directory = externalMessageCacheRoot().parent.resolve("runtime/share")
        Files.createDirectories(directory)
        // Because the name carries the hex digest, each helper build gets its own file. An
        // existing file is reused only if its length and digest both match.
        val target = directory.resolve("drabenor-share-$fingerprint.exe")
        val existing = Files.isRegularFile(target) &&
            Files.size(target) == bytes.size.toLong() &&
            MessageDigest.isEqual(digest, sha256.digest(Files.readAllBytes(target)))
        if (!existing) {
            // The bytes go to a temp file in the same directory and are then moved atomically, so
            // a partly written exe never appears under the target name. deleteIfExists removes the
            // temp file if the move failed.
            val temporary = Files.createTempFile(directory, "share-", ".tmp")
            try {
                Files.write(temporary, bytes)
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } finally {
                Files.deleteIfExists(temporary)
            }
        }
        return target.toFile()
    }
}
