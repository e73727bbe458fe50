/*
 * Pulls mixed PCM from a call's audio tracks on a fixed 20 ms clock and passes it to onPcm while
 * isCurrent holds. attach adds one sink per track id, and each sink feeds samples into a shared
 * ConferenceAudioMixer. A coroutine on Dispatchers.Default reads up to FRAMES frames from that
 * mixer each period. Falling too far behind or no longer being current closes the mixer, and onGap
 * reports lag and attach failures. close runs only once: it stops the worker, detaches every sink
 * and closes the mixer.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSink
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DesktopDirectSafetyAudio(
    scope: CoroutineScope,
    private val isCurrent: () -> Boolean,
    private val onPcm: (ByteArray) -> Unit,
    private val onGap: () -> Unit
) : AutoCloseable {
    private val closed = AtomicBoolean(false)
    private val tracks = mutableMapOf<String, Pair<AudioTrack, AudioTrackSink>>()
    private val mixer = ConferenceAudioMixer(onGap)
    /**
     * The schedule is absolute, because due moves forward one period per pass, so a late pass is
     * followed by passes with no delay until the clock catches up, unless the lag check resets it.
     */
    private val worker: Job = scope.launch(Dispatchers.Default) {
        var due = System.nanoTime() + PERIOD_NANOS
        while (isActive && !closed.get()) {
            val wait = due - System.nanoTime()
            // Nanoseconds become whole milliseconds with a floor of 1, so 500,000 ns left still
            // sleeps 1 ms instead of spinning.
            if (wait > 0L) delay((wait / 1_000_000L).coerceAtLeast(1L))
            if (closed.get()) break
            val now = System.nanoTime()
            // Fell too far behind: drop buffered audio and restart the schedule from now.
            if (now - due > MAX_LAG_NANOS) {
                mixer.close()
                if (isCurrent()) onGap()
                due = now
            }
            if (isCurrent()) {
                // When the mixer returns null, nothing is emitted this period, and currency is
                // checked again after the read because close or a switch may happen in between.
                mixer.readAvailablePcm16(FRAMES)?.let { pcm ->
                    if (!closed.get() && isCurrent()) onPcm(pcm)
                }
            } else {
                // While this instance is not current, the mixer is closed on every pass instead of
                // being read.
                mixer.close()
            }
            due += PERIOD_NANOS
        }
    }

    @Synchronized
    fun attach(track: AudioTrack): Boolean {
        // These rejections do not call onGap: closed, not current, or a track id that is already
        // attached.
        if (closed.get() || !isCurrent() || tracks[track.id] != null) return false
        // The cap is 64 tracks, and reaching it reports a gap.
        if (tracks.size >= 64) {
            onGap()
            return false
        }
        val sink = AudioTrackSink { data, bits, rate, channels, frames ->
            if (!closed.get() && isCurrent()) {
                mixer.accept(track.id, data, bits, rate, channels, frames)
            }
        }
        return try {
            track.addSink(sink)
            tracks[track.id] = track to sink
            true
        } catch (e: Throwable) {
            // Removing the sink is attempted and its own failure is ignored, and the track is not
            // recorded, so a later attach can retry it.
            runCatching { track.removeSink(sink) }
            onGap()
            false
        }
    }

    @Synchronized
    override fun close() {
        // The compare-and-set lets a second close return at once, and the shared lock with attach
        // keeps a track from being added after the clear.
        if (!closed.compareAndSet(false, true)) return
        worker.cancel()
        tracks.values.forEach { (track, sink) -> runCatching { track.removeSink(sink) } }
        tracks.clear()
        mixer.close()
    }

    private companion object {
        /**
         * 960 frames per 20 ms period works out to 48,000 frames per second.
         */
        const val FRAMES = 960
        const val PERIOD_NANOS = 20_000_000L
        /**
         * This is ten periods, so lag past 200 ms triggers the reset in the worker.
         */
        const val MAX_LAG_NANOS = 200_000_000L
    }
}
