package drabenor.windows.calls

import java.util.UUID

/**
 * Maps a 1-based capture callback index to the sample range of its uplink
 * frame within a media epoch. Ranges of the same epoch coalesce only when
 * they are exactly contiguous.
 */
internal object DrabeNorCallAudioOrigin {
    /**
     * This is 2^53 - 1, the largest integer a Double holds exactly.
     */
    const val MAX_SAMPLE = (1L shl 53) - 1

    data class Range(val epoch: UUID, val start: Long, val end: Long) {
        init {
            require(start >= 0 && end > start && end <= MAX_SAMPLE)
        }

        /**
         * Returns null on a different epoch, a gap or an overlap.
         */
        fun append(next: Range): Range? =
            if (epoch == next.epoch && end == next.start) copy(end = next.end) else null
    }

    fun frame(epoch: UUID, callback: Long): Range? {
        val size = 160
        val index = callback - 1
        // Callback 1 covers samples 0 until 160. The upper bound keeps end within MAX_SAMPLE, so
        // Range never throws here.
        if (callback !in 1..(MAX_SAMPLE / size)) return null
        val start = index * size
        return Range(epoch, start, start + size)
    }
}
