/*
 * Appends call diagnostics as JSON lines to a file under LOCALAPPDATA, writing on a single
 * background daemon thread. begin starts a new generation: it resets the clock and the video
 * counters, then truncates the file with a call_started record. event appends records stamped with
 * the milliseconds elapsed since begin. remoteVideoFrame throttles frame-count records. Every
 * queued write carries the generation that was current when it was queued, and it is skipped if a
 * newer begin has run since.
 */
package drabenor.windows.calls

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

internal class DesktopCallDiagnostics : AutoCloseable {
    /**
     * Stays 0 until the first begin, and event ignores calls while it is 0.
     */
    private val generation = AtomicLong()

    @Volatile
    private var startedAtNanos = System.nanoTime()

    private val remoteVideoFrameCount = AtomicLong()

    private val remoteVideoTraceNanos = AtomicLong()

    /**
     * A single thread keeps the writes in the order they were submitted.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "drabenor-call-diagnostics").apply { isDaemon = true }
    }

    fun begin(outgoing: Boolean, video: Boolean, signalConnected: Boolean) {
        // The generation is bumped before queuing, so writes still pending from the previous call
        // are dropped.
        val value = generation.incrementAndGet()
        startedAtNanos = System.nanoTime()
        remoteVideoFrameCount.set(0)
        remoteVideoTraceNanos.set(0)
        enqueue(value) {
            val path = diagnosticsPath() ?: return@enqueue
            Files.createDirectories(path.parent)
            Files.writeString(
                path,
                JSONObject()
                    .put("schema", 1)
                    .put("appVersion", "0.3.128")
                    .put("elapsedMillis", 0)
                    .put("event", "call_started")
                    .put("direction", if (outgoing) "outgoing" else "incoming")
                    .put("video", video)
                    .put("signalConnected", signalConnected)
                    .toString() + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            )
        }
    }

    fun event(name: String, vararg values: Pair<String, Any?>) {
        val value = generation.get()
        if (value == 0L) return
        // Clamped because begin may reset startedAtNanos after this thread has read nanoTime.
        val elapsed = ((System.nanoTime() - startedAtNanos) / 1_000_000L).coerceAtLeast(0L)
        val record = JSONObject()
            .put("elapsedMillis", elapsed)
            .put("event", name)
        // The record is built on the caller's thread, so values are captured at call time. A null
        // value leaves its key out of the record.
        values.forEach { (key, item) -> record.put(key, item) }
        enqueue(value) {
            val path = diagnosticsPath() ?: return@enqueue
            Files.createDirectories(path.parent)
            Files.writeString(
                path,
                record.toString() + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND,
                StandardOpenOption.WRITE
            )
        }
    }

    fun remoteVideoFrame() {
        val count = remoteVideoFrameCount.incrementAndGet()
        val now = System.nanoTime()
        // The first frame always logs. After that, a record is written only once 2 s have passed
        // since the last one, so frames at 0 s, 1 s and 2.1 s produce records at 0 s and 2.1 s.
        // compareAndSet stops two threads from both logging the same window.
        while (true) {
            val previous = remoteVideoTraceNanos.get()
            if (
                count != 1L &&
                now - previous < VIDEO_TRACE_INTERVAL_NANOS
            ) return
            if (remoteVideoTraceNanos.compareAndSet(previous, now)) break
        }
        event("remote_video_frames", "total" to count)
    }

    private fun enqueue(generationValue: Long, action: () -> Unit) {
        try {
            writer.execute {
                // Writes queued for an earlier call are skipped.
                if (generation.get() != generationValue) return@execute
                // Write failures are swallowed.
                runCatching(action)
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    /**
     * Returns null when LOCALAPPDATA is unset or blank, and then no file is written.
     */
    private fun diagnosticsPath(): Path? = System.getenv("LOCALAPPDATA")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.let {
            Path.of(it, "DrabeNor", "diagnostics", "call-technical-safe.jsonl")
        }

    override fun close() {
        // Writes already queued still run, but new ones are rejected.
        writer.shutdown()
    }

    private companion object {
        const val VIDEO_TRACE_INTERVAL_NANOS = 2_000_000_000L
    }
}
