/*
 * Starts a native transport executable as a child process, reads a JSON startup handshake from its
 * stdout, and returns a connection built from the handshake's ports, identity and assertion. A
 * daemon thread then keeps reading stdout line by line. It updates the assertion and route
 * references it shares with the connection, passes sign events to the signer and reports state
 * through onState. The executable comes from a system property, packaged or build paths, or a
 * classpath resource extracted into a file named by its hash. close ends the child process and the
 * reader thread after start.
 */
package drabenor.windows.data

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import drabenor.windows.model.TransportPhase
import drabenor.windows.model.TransportState
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

internal class DesktopTransport : AutoCloseable {
    private var process: Process? = null
    private var readerThread: Thread? = null
    private var signer: DesktopTransportSigner? = null
    /**
     * The reader thread checks this in its finally block, so an intended close reports no
     * interruption.
     */
    @Volatile private var closed = false

    suspend fun start(
        initialNetworkRoute: DesktopNetworkRoute = DesktopNetworkRoute.UNKNOWN,
        onNetworkRouteChanged: (DesktopNetworkRoute) -> Unit = {},
        onState: (TransportState) -> Unit,
    ): TransportConnection = withContext(Dispatchers.IO) {
        // Reset so that after an earlier close, an unexpected end of the new process is reported
        // again.
        closed = false
        onState(TransportState(TransportPhase.CONNECTING, "Подключение к защищённому каналу ПалКонт…"))
        val executable = locateExecutable()
            ?: error("Компонент защищённого транспорта Windows не найден")
        // The current JVM pid goes to the child as --parent-pid. Stderr is discarded, so it never
        // needs a reader.
        val childProcess = ProcessBuilder(
            executable.absolutePath,
            "--parent-pid", ProcessHandle.current().pid().toString(),
        )
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start().also { process = it }
        val reader = childProcess.inputStream.bufferedReader()
        // The first stdout line is the JSON startup handshake. Null means the child exited before
        // writing it.
        // A blocked read ignores coroutine timeouts, so the child is ended after 50 seconds to close
        // its pipe.
        val startupWatchdog = launch { delay(50_000); childProcess.destroyForcibly() }
        // The watchdog is cancelled in every case, so it can only fire while readLine is still
        // blocked. If it kills the child, readLine returns null or throws, and start fails.
        val startupLine = try { reader.readLine() } finally { startupWatchdog.cancel() } ?: error("Защищённый транспорт завершился до запуска")
        val startup = JSONObject(startupLine)
        // Without ok=true the child is ended and start fails. The process field still holds it, so
        // close can wait on it.
        if (!startup.optBoolean("ok")) {
            childProcess.destroy()
            error("Защищённый канал ПалКонт пока недоступен")
        }
        // This reference is shared with the connection and the reader thread. Later assertion and
        // route events replace the value while callers read it.
        val assertion = AtomicReference(startup.getString("assertion"))
        val networkRoute = AtomicReference(initialNetworkRoute)
        startup.acceptNetworkRoute(networkRoute)
        // The signer writes to the child's stdin. It is closed when the reader thread ends and
        // again in close.
        val commandSigner = DesktopTransportSigner(childProcess.outputStream.bufferedWriter()).also { signer = it }
        val connection = TransportConnection(
            localPort = startup.getInt("localPort"),
            turnPort = startup.getInt("turnPort"),
            installationId = startup.getString("installationId"),
            publicKey = startup.getString("publicKey"),
            assertion = assertion,
            signer = commandSigner,
            networkRoute = networkRoute,
        )
        onState(TransportState(TransportPhase.ACTIVE, "Защищённый канал активен", startup.optString("node", "RU"), startup.optString("transportProfile")))
        // Each line the transport writes is a JSON event; lines that fail to parse are skipped.
        readerThread = Thread({
            // Set once a failed status event has reported BLOCKED, so the finally block does not
            // report it a second time.
            var reportedInterruption = false
            try {
                reader.lineSequence().forEach { line ->
                    val event = runCatching { JSONObject(line) }.getOrNull() ?: return@forEach
                    when (event.optString("type")) {
                        "assertion" -> event.optString("assertion").ifBlank { null }?.let(assertion::set)
                        "sign" -> commandSigner.accept(event)
                        "network_route" -> event.acceptNetworkRoute(networkRoute)?.let(onNetworkRouteChanged)
                        "status" -> if (!event.optBoolean("ok")) {
                            reportedInterruption = true
                            onState(
                                TransportState(
                                    phase = TransportPhase.BLOCKED,
                                    detail = "Защищённый канал прерван. Восстанавливаем подключение…",
                                ),
                            )
                        }
                        "route" -> event.acceptTransportRoute(assertion)?.let(onState)
                    }
                }
            } catch (_: Throwable) { }
            finally {
                commandSigner.close()
                // Example: after close(), closed is true, so nothing is reported. If the child
                // crashes with no failed status event first, exactly one BLOCKED state is sent.
                if (!closed && !reportedInterruption) {
                    onState(
                        TransportState(
                            phase = TransportPhase.BLOCKED,
                            detail = "Защищённый канал прерван. Восстанавливаем подключение…",
                        ),
                    )
                }
            }
        }, "drabenor-transport-events").apply {
            // A daemon thread does not keep the JVM alive while it waits on the pipe.
            isDaemon = true
            start()
        }
        connection
    }

    /**
     * The property wins only if it names an existing file. Otherwise the first existing candidate
     * is used, with relative paths resolved against the working directory. Extraction is the last
     * resort.
     */
    private fun locateExecutable(): File? {
        val explicit = System.getProperty("drabenor.transport.executable")
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
            ?.takeIf(File::isFile)
        if (explicit != null) return explicit

        val packagedResourceDirectory = System.getProperty("compose.application.resources.dir")
            ?.takeIf { it.isNotBlank() }
            ?.let(::File)
        return listOfNotNull(
            packagedResourceDirectory?.resolve("drabenor-desktop-transport.exe"),
            packagedResourceDirectory?.resolve("windows-x64/drabenor-desktop-transport.exe"),
            File("build/generated/app-resources/windows-x64/drabenor-desktop-transport.exe"),
            File("../transport-core/build/drabenor-desktop-transport.exe"),
        ).firstOrNull(File::isFile) ?: extractBundledExecutable()
    }

    /**
     * Any failure yields null, and start then fails with its not-found error. If LOCALAPPDATA is
     * unset or blank, user.home/AppData/Local is used.
     */
    private fun extractBundledExecutable(): File? = runCatching {
        javaClass.classLoader.getResourceAsStream("windows-x64/drabenor-desktop-transport.exe")?.let { stream ->
            val runtimeDirectory = File(System.getenv("LOCALAPPDATA")?.takeIf(String::isNotBlank) ?: File(System.getProperty("user.home"), "AppData/Local").path)
                .resolve("DrabeNor/runtime/0.3.128")
            installBundledTransport(stream, runtimeDirectory)
        }
    }.getOrNull()

    override fun close() {
        // Set first so the reader's finally block stays silent once the stream ends.
        closed = true
        val currentProcess = process
        signer?.close(); signer = null
        currentProcess?.destroy()
        // The process gets up to 2 seconds to exit after destroy, then is killed forcibly and
        // given another 2. A null result (no process) counts as not exited, and the safe calls
        // then skip the kill.
        val exited = runCatching { currentProcess?.waitFor(2, TimeUnit.SECONDS) }.getOrDefault(false)
        if (exited != true) {
            currentProcess?.destroyForcibly()
            runCatching { currentProcess?.waitFor(2, TimeUnit.SECONDS) }
        }
        readerThread?.interrupt()
        process = null
        readerThread = null
    }
}

/** Extracts the bundled native transport into a durable local executable path. */
fun installBundledTransport(resource: InputStream, targetDirectory: File): File? =
    runCatching {
        // The temporary name holds the pid and nanoTime, so parallel extractions do not write to
        // one file.
        Files.createDirectories(targetDirectory.toPath())
        val temporary = targetDirectory.resolve(
            "drabenor-desktop-transport-${ProcessHandle.current().pid()}-${System.nanoTime()}.tmp",
        )
        // The hash is computed during the copy, so the resource is read only once.
        val digest = MessageDigest.getInstance("SHA-256")
        resource.use { input ->
            DigestInputStream(input, digest).use { verified ->
                Files.copy(verified, temporary.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // The first 10 hash bytes give 20 hex characters. The mask turns byte -1 into 255, written
        // "ff". Without it, the value would format as ffffffff.
        val fingerprint = digest.digest()
            .take(10)
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        val target = targetDirectory.resolve("drabenor-desktop-transport-$fingerprint.exe")
        // An existing file with this hash-based name and the same length is reused, and the new
        // copy is deleted.
        if (target.isFile && target.length() == temporary.length()) {
            Files.deleteIfExists(temporary.toPath())
        } else {
            // An atomic move is tried first. If it fails, a plain replacing move is used.
            runCatching {
                Files.move(
                    temporary.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            }.onFailure {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        target
    }.getOrNull()?.takeIf(File::isFile)
