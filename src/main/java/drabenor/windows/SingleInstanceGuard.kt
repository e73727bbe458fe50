/*
 * Keeps one running copy of the app per runtime directory by taking an exclusive file lock, and
 * lets a later launch pass its payload to the copy that holds it. The first launch to lock binds a
 * loopback socket and records its port and a random nonce in an endpoint file. Later launches read
 * that file, send one activation message carrying the nonce and get null back. A background thread
 * in the lock holder checks each message and calls onActivate. close releases the socket, lock and
 * file.
 */
package drabenor.windows

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.StandardOpenOption
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class SingleInstanceGuard private constructor(
    private val lockChannel: FileChannel,
    private val fileLock: FileLock,
    private val server: ServerSocket,
    private val endpointFile: File,
    private val nonce: String,
    private val onActivate: (String?) -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    /**
     * Starts as soon as the guard is built, so the endpoint file must already name this server's
     * port; being a daemon, it does not keep the JVM alive.
     */
    private val listener = Thread(::listen, "DrabeNor-single-instance").apply {
        isDaemon = true
        start()
    }

    override fun close() {
        // Only the first call does the cleanup, so repeated or concurrent calls are harmless.
        if (!closed.compareAndSet(false, true)) return
        // Closing the server makes a blocked accept fail, which ends the listener loop.
        runCatching { server.close() }
        runCatching { fileLock.release() }
        runCatching { lockChannel.close() }
        runCatching { endpointFile.delete() }
    }

    private fun listen() {
        while (!closed.get()) {
            val client = runCatching { server.accept() }.getOrNull() ?: break
            client.use { socket ->
                socket.soTimeout = 1_500
                val command = runCatching {
                    DataInputStream(socket.getInputStream()).readUTF()
                }.getOrNull() ?: return@use
                // Expected format: "<command>\t<nonce>\t<payload>"
                val parts = command.split('\t', limit = 3)
                // Messages with the wrong command or a nonce from another run are ignored
                // silently.
                if (parts.getOrNull(0) != ACTIVATE_COMMAND || parts.getOrNull(1) != nonce) {
                    return@use
                }
                // A blank or over-long payload becomes null, so "DRABENOR_ACTIVATE\t<nonce>\t"
                // arrives as onActivate(null).
                val payload = parts.getOrNull(2)?.takeIf {
                    it.isNotBlank() && it.length <= MAX_PAYLOAD_CHARS
                }
                // Runs on the listener thread, not the caller's thread.
                onActivate(payload)
            }
        }
    }

    companion object {
        private const val ACTIVATE_COMMAND = "DRABENOR_ACTIVATE"
        private const val MAX_PAYLOAD_CHARS = 2_048

        fun acquire(
            directory: File = singleInstanceDirectory(),
            activationPayload: String? = null,
            onActivate: (String?) -> Unit,
        ): SingleInstanceGuard? {
            directory.mkdirs()
            val lockFile = directory.resolve("windows-app.lock")
            val endpointFile = directory.resolve("windows-app.endpoint")
            val channel = FileChannel.open(
                lockFile.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            )
            // tryLock gives null when another process holds the lock. The exception means this JVM
            // already holds it; both cases count as already running.
            val lock = try {
                channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                null
            }
            if (lock == null) {
                channel.close()
                signalExisting(endpointFile, activationPayload)
                return null
            }

            try {
                val server = ServerSocket().apply {
                    reuseAddress = false
                    // Port 0 lets the OS pick a free port, and the loopback address keeps the
                    // server off the network.
                    bind(
                        InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                        1,
                    )
                }
                val nonce = UUID.randomUUID().toString()
                // Endpoint file format: "<port>\t<nonce>"
                endpointFile.writeText("${server.localPort}\t$nonce", Charsets.UTF_8)
                return SingleInstanceGuard(
                    channel,
                    lock,
                    server,
                    endpointFile,
                    nonce,
                    onActivate,
                )
            } catch (error: Throwable) {
                // If binding or writing fails, the lock is freed so a later launch can become the
                // holder.
                runCatching { lock.release() }
                runCatching { channel.close() }
                throw error
            }
        }

        private fun signalExisting(endpointFile: File, activationPayload: String?) {
            val endpoint = runCatching {
                endpointFile.readText(Charsets.UTF_8).trim().split('\t', limit = 2)
            }.getOrNull() ?: return
            val port = endpoint.getOrNull(0)?.toIntOrNull() ?: return
            // A UUID string is 36 characters, which falls inside the accepted 16..128 range.
            val nonce = endpoint.getOrNull(1)?.takeIf { it.length in 16..128 } ?: return
            // Truncated to 2,048 characters; at up to 3 bytes each, that is 6,144 bytes, which
            // stays under writeUTF's 65,535-byte limit.
            val payload = activationPayload?.take(MAX_PAYLOAD_CHARS).orEmpty()
            // A refused or timed-out connection is ignored, so the second launch still just
            // returns null.
            runCatching {
                Socket().use { socket ->
                    socket.connect(
                        InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                        1_000,
                    )
                    DataOutputStream(socket.getOutputStream()).use { output ->
                        output.writeUTF("$ACTIVATE_COMMAND\t$nonce\t$payload")
                        output.flush()
                    }
                }
            }
        }

        private fun singleInstanceDirectory(): File {
            // Uses LOCALAPPDATA when it is set and not blank; otherwise uses the usual equivalent
            // path under the user's home.
            System.getenv("LOCALAPPDATA")
                ?.takeIf { it.isNotBlank() }
                ?.let { return File(it).resolve("DrabeNor/runtime") }
            return File(System.getProperty("user.home"), "AppData/Local/DrabeNor/runtime")
        }
    }
}
