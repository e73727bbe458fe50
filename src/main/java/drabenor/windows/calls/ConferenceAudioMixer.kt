/*
 * Buffers PCM from conference participants in one queue per participant and track, and mixes the
 * queues into the playback buffer on demand. The accept methods normalize each frame and enqueue
 * it, calling onGap when a queue refuses it. onPlaybackData, reached from WebRTC or from
 * readAvailablePcm16, takes one sample from every queue for each output frame.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.audio.AudioSource
import drabenor.windows.live.PalNativeRoomAudioFrame
import drabenor.windows.live.normalizeConferencePcm16
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

/** Additive mixer of per-source PCM16 queues, played back at 48 kHz. */
internal class ConferenceAudioMixer(private val onGap: () -> Unit = {}) : AudioSource, AutoCloseable {
    private val streams = ConcurrentHashMap<String, PcmQueue>()
    // When false, playback writes silence and leaves the queues undrained.
    @Volatile var enabled = true

    fun accept(frame: PalNativeRoomAudioFrame) {
        // The key joins participant and track with a colon, which removeParticipant matches by
        // prefix.
        accept("${frame.participantId}:${frame.trackId}", frame.pcm16, 16,
            frame.sampleRate, frame.channels, frame.frames)
    }

    fun accept(source: String, pcm: ByteArray, bitsPerSample: Int, sampleRate: Int,
               channels: Int, frames: Int) {
        val normalized = normalizeConferencePcm16(ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN),
            bitsPerSample, sampleRate, channels, frames) ?: return
        // Frames that cannot be normalized are dropped without calling onGap.
        if (!streams.computeIfAbsent(source) { PcmQueue() }.offer(normalized)) onGap()
    }

    fun removeParticipant(participantId: String) {
        val prefix = "$participantId:"
        streams.keys.removeIf { it.startsWith(prefix) }
    }

    /** Mixes and drains up to [maxFrames] mono PCM16 frames, as playback would. */
    fun readAvailablePcm16(maxFrames: Int): ByteArray? {
        // Sized by the fullest queue, capped at maxFrames.
        val frames = (streams.values.maxOfOrNull(PcmQueue::available) ?: 0).coerceAtMost(maxFrames)
        if (frames <= 0) return null
        return ByteArray(frames * 2).also {
            onPlaybackData(it, frames, 2, 1, OUTPUT_RATE)
        }
    }

    override fun onPlaybackData(audioSamples: ByteArray, nSamples: Int, nBytesPerSample: Int,
                                nChannels: Int, samplesPerSec: Int): Int {
        val required = nSamples.toLong() * nBytesPerSample
        val byteCount = required.coerceIn(0L, audioSamples.size.toLong()).toInt()
        // Zero-filling first means every early return below leaves silence in the buffer.
        audioSamples.fill(0, 0, byteCount)
        if (!enabled || nSamples <= 0 ||
            devicePcm16SampleBits(nBytesPerSample, nChannels) == null ||
            required > audioSamples.size || samplesPerSec != OUTPUT_RATE
        ) return nSamples
        val active = streams.values.toList()
        if (active.isEmpty()) return nSamples
        // Dividing by the square root of the stream count keeps voices louder than a plain
        // average. For example, four streams at 10000 sum to 40000, and dividing by 2 gives 20000
        // before clamping to the 16-bit range.
        val divisor = sqrt(active.size.toDouble()).coerceAtLeast(1.0)
        var output = 0
        repeat(nSamples) {
            val sum = active.fold(0) { total, queue -> total + queue.take() }
            val mixed = (sum / divisor).toInt().coerceIn(Short.MIN_VALUE.toInt(),
                Short.MAX_VALUE.toInt())
            // The same mixed value is written to every channel as little-endian bytes, and the
            // bound check stops writes past byteCount.
            repeat(nChannels) {
                if (output + 1 < byteCount) {
                    audioSamples[output++] = (mixed and 0xFF).toByte()
                    audioSamples[output++] = (mixed shr 8 and 0xFF).toByte()
                }
            }
        }
        // Always reports the full request, even when the buffer was left silent.
        return nSamples
    }

    override fun close() = streams.clear()

    private companion object {
        const val OUTPUT_RATE = 48000
    }
}
