/*
 * Streams direct call audio to a socket. select starts or replaces one background sender per
 * target, capture hands out the active Target for a matching media interval, and offer feeds
 * captured PCM into that run's buffer. The volatile current run decides which loop keeps sending
 * and which offers are accepted. A loop stops once another run replaces it, and failures reconnect
 * after a growing backoff.
 */
package drabenor.windows.calls

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class DrabeNorCallDirectAudio(
    private val scope: CoroutineScope,
    private val connect: suspend (JSONObject) -> DrabeNorCallAudioSocket,
    private val networkPermits: suspend () -> Boolean = { true },
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    data class Target(
        val callId: String, val protectionId: String, val mediaGeneration: Long,
        val executionGeneration: Long, val speaker: String,
    ) {
        fun request() = JSONObject()
            .put("callId", callId).put("protectionId", protectionId)
            .put("mediaGeneration", mediaGeneration)
            .put("executionGeneration", executionGeneration)
            .put("speakerReference", speaker).put("audioOriginVersion", 1)

        fun matches(interval: DrabeNorCallMediaOwnership.Interval) = interval.callId == callId &&
            interval.generation == mediaGeneration && interval.kind == DrabeNorCallMediaKind.DIRECT
    }

    // Each selection gets a new Run, so identity comparison tells a stale loop from the live one.
    private class Run(val target: Target) {
        val buffer = DrabeNorCallDirectAudioBuffer()
        var job: Job? = null
    }

    @Volatile private var current: Run? = null

    fun select(target: Target?) {
        // Data class equality means an equal target keeps the existing connection and buffer.
        if (current?.target == target) return
        val old = current
        val next = target?.let(::Run)
        // current is replaced before the old job is cancelled, so the old loop's current check
        // fails even if cancellation is slow.
        current = next
        old?.job?.cancel()
        old?.buffer?.clear()
        if (target == null) return
        val run = requireNotNull(next)
        run.job = scope.launch(Dispatchers.IO) {
            val backoff = longArrayOf(1_000, 2_000, 5_000, 10_000)
            var failures = 0
            while (isActive && current == run) {
                var socket: DrabeNorCallAudioSocket? = null
                try {
                    // A false check throws IllegalStateException, which falls into the generic
                    // catch and the backoff.
                    check(networkPermits())
                    val opened = connect(run.target.request())
                    socket = opened
                    run.buffer.reset()
                    // The first recheck comes a second after connecting, since permission was just
                    // checked above.
                    var nextNetworkAt = clock() + 1_000
                    while (isActive && current === run) {
                        // Re-check network permission at most once per second.
                        val now = clock()
                        if (now >= nextNetworkAt) {
                            check(networkPermits())
                            nextNetworkAt = clock() + 1_000
                        }
                        val packet = run.buffer.poll(clock())
                        if (packet == null) { delay(10); continue }
                        // A send slower than 700 ms counts as a failed connection.
                        val sendStart = clock(); opened.send(packet)
                        check(clock() - sendStart <= 700)
                        failures = 0
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Reconnect after the backoff below.
                } finally {
                    socket?.close()
                    run.buffer.reset()
                }
                // failures caps at lastIndex 3, so the waits run 1000, 2000, 5000, then 10000 ms
                // repeatedly; any successful send resets them to 1000.
                val wait = backoff[failures.coerceAtMost(backoff.lastIndex)]
                failures = (failures + 1).coerceAtMost(backoff.lastIndex)
                delay(wait)
            }
        }
    }

    // Returns null unless the interval is DIRECT with the same callId and a generation equal to
    // mediaGeneration.
    fun capture(interval: DrabeNorCallMediaOwnership.Interval): Target? =
        current?.target?.takeIf { it.matches(interval) }

    fun offer(
        target: Target,
        interval: DrabeNorCallMediaOwnership.Interval,
        pcm: ShortArray,
        length: Int,
        capturedAt: Long,
        origin: DrabeNorCallAudioOrigin.Range,
    ) {
        val run = current ?: return
        // Requires the very Target instance held by the current run, such as one returned by
        // capture; an equal but separate instance is dropped.
        if (run.target === target && target.matches(interval)) {
            run.buffer.offer(pcm, length, capturedAt, origin)
        }
    }
}
