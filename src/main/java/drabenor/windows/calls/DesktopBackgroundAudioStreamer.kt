/*
 * Decodes an audio file into one mono float clip and loops it, resampled to 48 kHz 16-bit mono,
 * into a bound WebRTC audio source and/or an observer callback every 10 ms. bind, observe and load
 * swap shared references that the scheduler thread reads on each tick, and load and setEnabled
 * decide whether anything plays. MP3 files go through the JLayer decoder and other files through
 * Java Sound. Both paths average the channels into mono floats in -1..1 and stop at a size cap.
 * close stops the scheduler for good.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.audio.CustomAudioSource

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem

import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

import kotlin.math.roundToInt

class DesktopBackgroundAudioStreamer : AutoCloseable {
    private val output = AtomicReference<CustomAudioSource?>()
    private val observer = AtomicReference<((ByteArray, Int, Int, Int, Int) -> Unit)?>()
    private val clip = AtomicReference<Clip?>()
    /**
     * A single daemon thread runs every tick, so pushFrame calls never overlap and the thread does
     * not keep the JVM alive.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "DrabeNorCallBackgroundSound").apply { isDaemon = true }
        }
    /**
     * Fractional read index into the clip samples, kept between ticks so each frame continues
     * where the last one ended.
     */
    private var sourcePosition = 0.0
    @Volatile
    private var enabled = false

    init {
        // The 10 ms period matches the 480 samples sent per tick at 48 kHz (480 / 48000 = 0.01 s).
        scheduler.scheduleAtFixedRate(::pushFrame, 0L, 10L, TimeUnit.MILLISECONDS)
    }

    fun bind(source: CustomAudioSource?) {
        output.set(source)
        sourcePosition = 0.0
    }

    fun observe(callback: ((ByteArray, Int, Int, Int, Int) -> Unit)?) {
        observer.set(callback)
    }

    fun load(file: File?, enableAfterLoad: Boolean): Boolean {
        // A null file clears the clip; a missing or undecodable file throws out of load instead.
        val decoded = file?.let(::decodeAudio)
        clip.set(decoded)
        sourcePosition = 0.0
        // Playback turns on only when a clip was actually decoded, and the result reports that.
        enabled = enableAfterLoad && decoded != null
        return enabled
    }

    fun setEnabled(value: Boolean): Boolean {
        enabled = value && clip.get() != null
        // Disabling rewinds, so the next enable starts the clip from its beginning.
        if (!enabled) sourcePosition = 0.0
        return enabled
    }

    private fun pushFrame() {
        if (!enabled) return
        val source = output.get()
        val listener = observer.get()
        // With no consumer, no frame is computed and the position does not advance.
        if (source == null && listener == null) return
        val current = clip.get() ?: return
        if (current.samples.isEmpty()) return
        val bytes = ByteArray(AUDIO_FRAMES * 2)
        // Source samples per output sample: a 44100 Hz clip gives 44100 / 48000 = 0.91875.
        val step = current.sampleRate.toDouble() / OUTPUT_RATE.toDouble()
        var position = sourcePosition
        repeat(AUDIO_FRAMES) { frame ->
            val base = position.toInt()
            val first = base.mod(current.samples.size)
            // Wrapping the second index makes the loop point interpolate from the last sample back
            // to the first.
            val second = (first + 1).mod(current.samples.size)
            val fraction = (position - position.toInt()).toFloat()
            // Linear interpolation: at position 10.25 this is samples[10] + (samples[11] -
            // samples[10]) * 0.25.
            val sample = current.samples[first] +
                (current.samples[second] - current.samples[first]) * fraction
            // A full-scale sample of 1.0 becomes 0.14 * 32767 = 4587.38, rounded to 4587.
            val pcm = (sample * BACKGROUND_VOLUME * Short.MAX_VALUE)
                .roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // Low byte first, giving little-endian 16-bit PCM.
            bytes[frame * 2] = (pcm and 0xFF).toByte()
            bytes[frame * 2 + 1] = ((pcm shr 8) and 0xFF).toByte()
            position += step
            if (position >= current.samples.size) position %= current.samples.size
        }
        sourcePosition = position
        if (source != null) {
            // Failures are swallowed because an exception escaping a fixed-rate task would cancel
            // all later ticks.
            runCatching { source.pushAudio(bytes, 16, OUTPUT_RATE, 1, AUDIO_FRAMES) }
        }
        if (listener != null) {
            runCatching { listener(bytes, 16, OUTPUT_RATE, 1, AUDIO_FRAMES) }
        }
    }

    private fun decodeAudio(file: File): Clip {
        require(file.isFile) { "Звуковой файл не найден" }
        if (file.extension.equals("mp3", ignoreCase = true)) return decodeMp3(file)
        AudioSystem.getAudioInputStream(file).use { encoded ->
            val channels = encoded.format.channels.coerceAtLeast(1)
            // A rate that is not specified (negative) or not finite falls back to 48000.
            val sampleRate = encoded.format.sampleRate.takeIf { it.isFinite() && it > 0f }?.roundToInt() ?: OUTPUT_RATE
            // Keeps the source rate and channel count but asks for signed little-endian 16-bit
            // samples, 2 bytes per channel per frame.
            val target = AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                sampleRate.toFloat(),
                16,
                channels,
                channels * 2,
                sampleRate.toFloat(),
                false,
            )
            AudioSystem.getAudioInputStream(target, encoded).use { pcm ->
                val bytes = readBounded(pcm)
                return Clip(pcm16ToMono(bytes, channels), sampleRate)
            }
        }
    }

    private fun decodeMp3(file: File): Clip {
        val bitstream = Bitstream(file.inputStream().buffered())
        val decoder = Decoder()
        val samples = ArrayList<Float>()
        var sampleRate = 0
        try {
            // Caps the clip at 32 Mi mono samples; the sample rate is taken from the last decoded
            // frame.
            while (samples.size < MAX_DECODED_SAMPLES) {
                val header = bitstream.readFrame() ?: break
                val frame = decoder.decodeFrame(header, bitstream) as SampleBuffer
                sampleRate = frame.sampleFrequency
                val channels = frame.channelCount.coerceAtLeast(1)
                val buffer = frame.buffer
                val end = frame.bufferLength
                var index = 0
                while (index + channels <= end && samples.size < MAX_DECODED_SAMPLES) {
                    var total = 0
                    // Frame samples are interleaved, so each group of channelCount values is
                    // averaged into one mono sample.
                    repeat(channels) { channel -> total += buffer[index + channel].toInt() }
                    samples += (total.toFloat() / channels / 32768f)
                        .coerceIn(-1f, 1f)
                    index += channels
                }
                bitstream.closeFrame()
            }
        } finally {
            bitstream.close()
        }
        check(samples.isNotEmpty() && sampleRate > 0) { "Звуковой файл пуст" }
        return Clip(samples.toFloatArray(), sampleRate)
    }

    private fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(128 * 1024)
        while (output.size() < MAX_DECODED_BYTES) {
            // Never asks for more than what remains under the 64 MiB cap, so the output cannot
            // overshoot it.
            val read = input.read(buffer, 0, minOf(buffer.size, MAX_DECODED_BYTES - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private fun pcm16ToMono(bytes: ByteArray, channels: Int): FloatArray {
        val channelCount = channels.coerceAtLeast(1)
        val result = FloatArray(bytes.size / 2 / channelCount)
        var output = 0
        var input = 0
        while (input + channelCount * 2 <= bytes.size) {
            var total = 0
            repeat(channelCount) { channel ->
                val index = input + channel * 2
                // Rebuilds a little-endian signed sample: bytes 0xFF, 0xFF give 0xFFFF, which
                // toShort turns into -1.
                total += ((bytes[index].toInt() and 0xFF) or (bytes[index + 1].toInt() shl 8)).toShort()
            }
            result[output++] = (total.toFloat() / channelCount / 32768f).coerceIn(-1f, 1f)
            input += channelCount * 2
        }
        return result.copyOf(output)
    }

    override fun close() {
        // After this, later ticks return at once, and shutdownNow ends the scheduler, so the
        // streamer cannot be restarted.
        enabled = false
        output.set(null)
        observer.set(null)
        clip.set(null)
        scheduler.shutdownNow()
    }

    private data class Clip(val samples: FloatArray, val sampleRate: Int)

    private companion object {
        const val OUTPUT_RATE = 48_000
        const val AUDIO_FRAMES = 480
        const val BACKGROUND_VOLUME = 0.14f
        const val MAX_DECODED_BYTES = 64 * 1_024 * 1_024
        const val MAX_DECODED_SAMPLES = 32 * 1_024 * 1_024
    }
}
