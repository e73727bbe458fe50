/*
 * Runs one native media session on a virtual worker thread that opens it with the JSON request,
 * polls UTF-8 JSON events into a buffer, checks them and hands them to the Swing thread until a
 * final event, an error or close(). A PendingResponse records which event the session awaits next
 * and its deadline; start() and command() set it, and a matching event clears it. The native
 * handle is closed by exactly one of the worker's release() or close(). The DLL helper copies the
 * bundled library into a folder named by its SHA-256 hash.
 */
package drabenor.windows.data

import java.io.File
import java.lang.ref.Reference
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import javax.swing.SwingUtilities

import org.json.JSONObject

/** Одна сессия нативного медиакомпонента: события опрашиваются в фоновом потоке и доставляются в поток Swing. */
internal class WindowsMediaBroker(
    private val apiProvider: () -> WindowsMediaApi = { WindowsMediaRuntime.api },
    private val nanoTime: () -> Long = System::nanoTime,
    private val processFrame: ((IntArray, Int, Int, Long) -> Unit)? = null,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val handle = AtomicLong(0L)
    @Volatile
    private var api: WindowsMediaApi? = null
    private val preview = AtomicReference<WindowsMediaEvent?>()
    private val previewPending = AtomicBoolean(false)
    private val pendingResponse = AtomicReference<PendingResponse?>()
    private var worker: Thread? = null
    private val pixelCallback =
        processFrame?.let { process ->
            WindowsPixelProcessor { data, width, height, stride, timestamp ->
                if (!closed.get() && width in 1..4096 && height in 1..4096 &&
                    width.toLong() * height <= 8_388_608L && stride >= width * 4
                ) try {
                    val pixels = IntArray(width * height)
                    // Row y starts at byte y*stride in the native buffer and at index y*width in
                    // the array; the Long offset keeps large strides from overflowing Int.
                    repeat(height) { y -> data.read(y.toLong() * stride, pixels, y * width, width) }
                    process(pixels, width, height, timestamp)
                    repeat(height) { y -> data.write(y.toLong() * stride, pixels, y * width, width) }
                } catch (_: Throwable) {
                    // The worker's check on this flag ends the session with an "unavailable"
                    // error.
                    processorFailed.set(true)
                }
            }
        }
    private val processorFailed = AtomicBoolean()

    fun start(request: JSONObject, onEvent: (WindowsMediaEvent) -> Unit) {
        // A broker starts one session only.
        check(worker == null)
        val payload = request.toString()
        val pending =
            when (request.optString("mode")) {
                "location" -> "location" to 60L
                "inspect_video" -> "video_info" to 20L
                else -> "ready" to 120L
            }
        // Set before the worker starts, so the deadline also covers opening; for example,
        // "inspect_video" must yield "video_info" within 20 s.
        pendingResponse.set(pending(pending.first, pending.second))
        worker =
            Thread.ofVirtual().name("DrabeNor-media-capture").start {
                var opened: WindowsMediaApi? = null
                var session = 0L
                fun release() {
                    preview.set(null)
                    pendingResponse.set(null)
                    // The compare-and-set loses if close() has already taken the handle, so the
                    // native close runs once.
                    if (session != 0L && handle.compareAndSet(session, 0L)) opened?.pal_media_close(session)
                }
                try {
                    if (closed.get()) return@start
                    val api = apiProvider()
                    opened = api
                    this.api = api
                    // Checked again because close() may have run during apiProvider(); with the
                    // handle still 0, close() could not close the session.
                    if (closed.get()) return@start
                    session = api.pal_media_open(payload)
                    check(session != 0L)
                    handle.set(session)
                    pixelCallback?.let { api.pal_media_set_processor(session, it) }
                    var terminal = false
                    // The extra byte beyond the 750,000 limit lets an oversized result fail the
                    // range check; -1 means the native side has finished.
                    val buffer = ByteArray(750_001)
                    while (!closed.get()) {
                        check(!processorFailed.get())
                        // A missed deadline throws here and is reported as an "unavailable" error.
                        pendingResponse.get()?.let { check(nanoTime() - it.startedAt < it.timeoutNanos) }
                        val length = api.pal_media_poll(session, buffer, buffer.size)
                        if (length == -1) break
                        check(length in 0..750_000)
                        if (length == 0) {
                            Thread.sleep(25)
                            continue
                        }
                        val event =
                            parseWindowsMediaEvent(String(buffer, 0, length, Charsets.UTF_8))
                        // Clears only the awaited kind, and only if no newer pending response has
                        // replaced it.
                        pendingResponse.get()?.let { if (it.event == event.kind) pendingResponse.compareAndSet(it, null) }
                        // "ready", "preview" and "recording" keep the loop running; the other
                        // kinds end it after delivery.
                        if (event.kind in setOf("file", "location", "video_info", "error", "cancelled")) terminal = true
                        if (event.kind == "preview") {
                            preview.set(event)
                            // At most one preview task is queued at a time; later frames overwrite
                            // the slot, so Swing gets only the newest preview.
                            if (previewPending.compareAndSet(false, true)) SwingUtilities.invokeLater {
                                previewPending.set(false)
                                preview.getAndSet(null)?.let { if (!closed.get()) onEvent(it) }
                            }
                        } else {
                            SwingUtilities.invokeLater { if (!closed.get()) onEvent(event) }
                        }
                        if (terminal) break
                    }
                    // The native side stopped without a final event.
                    if (!closed.get() && !terminal) deliverError(onEvent)
                } catch (_: Exception) {
                    if (!closed.get()) deliverError(onEvent)
                } catch (_: LinkageError) {
                    if (!closed.get()) deliverError(onEvent)
                } finally {
                    release()
                }
            }
    }

    // Posts an "unavailable" error to the Swing thread unless the broker is closed by then.
    private fun deliverError(onEvent: (WindowsMediaEvent) -> Unit) =
        SwingUtilities.invokeLater {
            if (!closed.get()) onEvent(WindowsMediaEvent("error", JSONObject().put("code", "unavailable")))
        }

    fun command(value: String) {
        require(value in setOf("capture", "start", "stop", "switch", "cancel"))
        // "cancel" closes the broker, not the native side with a command.
        if (value == "cancel") return close()
        if (closed.get()) return
        val session = handle.get()
        if (session != 0L) {
            val pending =
                when (value) {
                    "switch" -> pending("ready", 120L)
                    "start" -> pending("recording", 30L)
                    else -> pending("file", 30L)
                }
            // A command is sent only when no response is pending; otherwise it is dropped, so
            // "stop" during an unanswered "start" does nothing.
            if (pendingResponse.compareAndSet(null, pending)) api?.pal_media_command(session, value)
        }
    }

    // Deadlines use the injected clock, such as "ready" waiting 120 s after "switch".
    private fun pending(event: String, seconds: Long) =
        PendingResponse(event, nanoTime(), TimeUnit.SECONDS.toNanos(seconds))

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        preview.set(null)
        val session = handle.getAndSet(0L)
        // The native close runs on its own thread, so close() does not wait for it.
        if (session != 0L) Thread.ofVirtual().name("DrabeNor-camera-close").start {
                api?.pal_media_close(session)
                // Keeps the pixel callback reachable until the native close returns, so native
                // code never calls a collected callback.
                Reference.reachabilityFence(pixelCallback)
            }
        // Wakes the worker from its 25 ms sleep; the exception is then swallowed because the
        // broker is closed.
        worker?.interrupt()
    }

    private data class PendingResponse(val event: String, val startedAt: Long, val timeoutNanos: Long)
}

internal fun parseWindowsMediaEvent(line: String): WindowsMediaEvent {
    // Matches the poll buffer limit.
    require(line.length <= 750_000)
    val data = JSONObject(line)
    val kind = data.getString("event")
    require(
        kind in
            setOf(
                "ready",
                "preview",
                "recording",
                "file",
                "location",
                "video_info",
                "cancelled",
                "error",
            ),
    )
    require(kind != "preview" || data.getString("image").length <= 700_000)
    // A "file" event must name one of the two fixed files.
    if (kind == "file") require(data.getString("name") in setOf("Фото.jpg", "ПалКруг.mp4"))
    return WindowsMediaEvent(kind, data)
}

internal fun extractWindowsMediaLibrary(): File {
    val stored =
        WindowsMediaBroker::class.java.classLoader
            .getResourceAsStream("windows-x64/drabenor-media.dll")
            ?.use { it.readNBytes(4_194_305) }
            ?: error("Компонент камеры недоступен")
    require(stored.size in 1..4_194_304)
    val digest = MessageDigest.getInstance("SHA-256")
    val fingerprint = digest.digest(stored)
    // Each byte becomes two lowercase hex digits (-1 gives "ff"), so the id is 64 characters.
    val id = fingerprint.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    // The folder sits beside the folder of clipboardDraftCacheRoot().
    val directory = clipboardDraftCacheRoot().toPath().parent.resolve("runtime/media/$id")
    Files.createDirectories(directory)
    val target = directory.resolve("drabenor-media.dll")
    // digest() resets the MessageDigest, so the same instance hashes the existing file; a copy of
    // matching size and hash is reused.
    if (Files.isRegularFile(target) && Files.size(target) == stored.size.toLong() &&
        MessageDigest.isEqual(fingerprint, digest.digest(Files.readAllBytes(target)))
    ) return target.toFile()
    val temporary = Files.createTempFile(directory, "media-", ".tmp")
    try {
        Files.write(temporary, stored)
        // The file is written under a temporary name and moved into place, so a reader never sees
        // a half-written DLL.
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
        // After a successful move this finds nothing; after a failure it removes the partial file.
        Files.deleteIfExists(temporary)
    }
    return target.toFile()
}
