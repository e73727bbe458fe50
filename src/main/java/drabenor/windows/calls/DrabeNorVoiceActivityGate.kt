/*
 * Decides, for each block of 16-bit PCM samples, whether the block looks like speech and should be
 * decoded. It compares the block's mean and peak absolute amplitude with thresholds that grow with
 * a learned noise floor. After speech it keeps returning true for a hangover period. The noise
 * floor is updated only on quiet blocks once the hangover has run out, and reset restores the
 * starting state.
 */
package drabenor.windows.calls

class DrabeNorVoiceActivityGate(
    private val sampleRate: Int,
    hangoverMillis: Int = DEFAULT_HANGOVER_MILLIS,
) {
    /**
     * For example, 48000 Hz with the default 800 ms gives 48000 * 800 / 1000 = 38400 samples. A
     * negative hangover counts as zero, and the result is clamped to the Int range.
     */
    private val hangoverSamples = (
        sampleRate.toLong() * hangoverMillis.coerceAtLeast(0) / 1000L
        ).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    private var tailSamplesRemaining = 0
    private var noiseFloor = INITIAL_NOISE_FLOOR

    fun shouldDecode(samples: ShortArray, length: Int = samples.size): Boolean {
        val safeLength = length.coerceIn(0, samples.size)
        // An empty block returns false without touching the hangover or the noise floor.
        if (safeLength == 0) return false
        var absoluteTotal = 0L
        var peak = 0
        for (index in 0 until safeLength) {
            val amplitude = kotlin.math.abs(samples[index].toInt())
            absoluteTotal += amplitude
            if (amplitude > peak) peak = amplitude
        }
        val average = absoluteTotal.toDouble() / safeLength
        // With the starting floor of 32, the average threshold is max(72, 70.4) = 72 and the peak
        // threshold is max(520, 208) = 520. The floor must pass about 32.7 or 80 before either
        // fixed minimum stops applying.
        val averageThreshold = maxOf(MINIMUM_AVERAGE_AMPLITUDE, noiseFloor * NOISE_MULTIPLIER)
        val peakThreshold = maxOf(MINIMUM_PEAK_AMPLITUDE, noiseFloor * PEAK_NOISE_MULTIPLIER)
        val speech = average >= averageThreshold || peak >= peakThreshold
        if (speech) {
            tailSamplesRemaining = hangoverSamples
            return true
        }
        if (tailSamplesRemaining > 0) {
            // The hangover counts down by samples rather than by calls, so its length does not
            // depend on block size.
            tailSamplesRemaining = (tailSamplesRemaining - safeLength).coerceAtLeast(0)
            return true
        }
        // This is an exponential moving average: with floor 32 and a quiet average of 100, the new
        // floor is 32 * 0.985 + 100 * 0.015 = 33.02.
        noiseFloor = (noiseFloor * NOISE_HISTORY_WEIGHT +
            average.coerceAtMost(MAXIMUM_LEARNED_NOISE) * (1.0 - NOISE_HISTORY_WEIGHT))
            .coerceIn(MINIMUM_NOISE_FLOOR, MAXIMUM_LEARNED_NOISE)
        return false
    }

    fun reset() {
        tailSamplesRemaining = 0
        noiseFloor = INITIAL_NOISE_FLOOR
    }

    private companion object {
        const val DEFAULT_HANGOVER_MILLIS = 800
        const val INITIAL_NOISE_FLOOR = 32.0
        const val MINIMUM_NOISE_FLOOR = 8.0
        const val MAXIMUM_LEARNED_NOISE = 420.0
        const val MINIMUM_AVERAGE_AMPLITUDE = 72.0
        const val MINIMUM_PEAK_AMPLITUDE = 520.0
        const val NOISE_MULTIPLIER = 2.2
        const val PEAK_NOISE_MULTIPLIER = 6.5
        const val NOISE_HISTORY_WEIGHT = 0.985
    }
}
