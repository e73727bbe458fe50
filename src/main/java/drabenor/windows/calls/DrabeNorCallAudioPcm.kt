package drabenor.windows.calls

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.roundToInt

internal object DrabeNorCallAudioPcm {
    private const val CALLBACKS_PER_SECOND = 100

    const val OUTPUT_SAMPLE_RATE = 16000
    /**
     * 160 samples is 10 ms at 16 kHz, one of 100 callbacks per second.
     */
    const val OUTPUT_FRAMES_PER_CALLBACK = 160

    /**
     * Downmixes native-order signed 16-bit PCM (mono or stereo, 8-96 kHz) to
     * 16 kHz mono by averaging each source sample weighted by its overlap with
     * the output sample. Returns the number of samples written, or 0 when the
     * input is unsupported or incomplete or the destination is too small.
     */
    fun convertTrackTo16Khz(
        source: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
        destination: ShortArray,
    ): Int {
        if (
            bitsPerSample != 16 || sampleRate !in 8_000..96_000 || channels !in 1..2 ||
                frames <= 0 || frames > (sampleRate / 10) ||
                source.remaining() < frames * channels * 2
            ) return 0
        // The output count truncates. For example, 441 frames at 44.1 kHz give 160, and 480 frames
        // give 174.
        val outputFrames = (frames.toLong() * OUTPUT_SAMPLE_RATE / sampleRate).toInt()
        if (outputFrames <= 0 || destination.size < outputFrames) return 0
        // duplicate leaves the caller's position untouched. Reads start at the source's current
        // position, with stereo interleaved.
        val view = source.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
        // At 8 kHz the stride is 0.5, so each output sample takes half of one source frame and
        // equals it.
        val stride = frames.toDouble() / outputFrames
        for (index in 0 until outputFrames) {
            val start = index * stride
            val end = (index + 1) * stride
            var sum = 0.0
            var weight = 0.0
            for (frame in start.toInt() until frames) {
                if (frame >= end) break
                val overlap = minOf(end, frame + 1.0) - maxOf(start, frame.toDouble())
                if (overlap <= 0.0) continue
                for (channel in 0 until channels) {
                    sum += view.get(frame * channels + channel).toDouble() * overlap
                }
                // Weight counts channels, so dividing by it averages across channels as well as
                // time.
                weight += overlap * channels
            }
            destination[index] = floatS16ToPcm16(if (weight > 0.0) sum / weight else 0.0)
        }
        return outputFrames
    }

    /**
     * Resamples one mono float callback (S16 scale) to
     * `OUTPUT_FRAMES_PER_CALLBACK` samples, weighting each source sample by its
     * overlap with the output sample. Returns 0 when the source is too short or
     * the destination too small.
     */
    fun convertTo16Khz(source: FloatBuffer, sourceFrames: Int, destination: ShortArray): Int {
        if (sourceFrames <= 0 || source.remaining() < sourceFrames ||
            destination.size < OUTPUT_FRAMES_PER_CALLBACK
        ) return 0
        // When counts already match, samples are copied one-to-one with rounding only.
        if (sourceFrames == OUTPUT_FRAMES_PER_CALLBACK) {
            for (index in 0 until OUTPUT_FRAMES_PER_CALLBACK) {
                destination[index] = floatS16ToPcm16(source.get(index).toDouble())
            }
            return OUTPUT_FRAMES_PER_CALLBACK
        }
        val stride = sourceFrames.toDouble() / OUTPUT_FRAMES_PER_CALLBACK
        for (outputIndex in 0 until OUTPUT_FRAMES_PER_CALLBACK) {
            val start = outputIndex * stride
            val end = (outputIndex + 1) * stride
            // The clamp keeps the first index inside the source when rounding puts start at the
            // end.
            var sample = start.toInt().coerceAtMost(sourceFrames - 1)
            var sum = 0.0
            var weight = 0.0
            while (sample < sourceFrames && sample < end) {
                val overlap = minOf(end, sample + 1.0) - maxOf(start, sample.toDouble())
                if (overlap > 0.0) {
                    sum += source.get(sample).toDouble() * overlap
                    weight += overlap
                }
                sample += 1
            }
            destination[outputIndex] = floatS16ToPcm16(if (weight > 0.0) sum / weight else 0.0)
        }
        return OUTPUT_FRAMES_PER_CALLBACK
    }

    /** Rounds and clamps to PCM16; non-finite values become 0. */
    private fun floatS16ToPcm16(value: Double): Short =
        if (value.isFinite()) value.roundToInt().coerceIn(-32768, 32767).toShort() else 0
}
