/*
 * Buffers chunks of PCM samples for a consumer that pulls one sample at a time; every method is
 * synchronized so threads can share it. offer evicts the oldest chunks to stay within 24,000
 * queued samples. take walks through the current chunk and returns 0 once nothing is left.
 */
package drabenor.windows.calls

import java.util.ArrayDeque

internal class PcmQueue {
    private val chunks = ArrayDeque<ShortArray>()
    private var current: ShortArray? = null
    private var offset = 0
    /**
     * Counts only the chunks still in the deque, not the one being read.
     */
    private var queuedSamples = 0

    @Synchronized fun offer(samples: ShortArray): Boolean {
        if (samples.isEmpty()) return true
        var complete = true
        while (queuedSamples + samples.size > MAX_QUEUED_SAMPLES && chunks.isNotEmpty()) {
            queuedSamples -= chunks.removeFirst().size; complete = false
        }
        // Returns false when the new chunk alone exceeds the limit; an earlier false return means
        // older audio was dropped.
        if (queuedSamples + samples.size > MAX_QUEUED_SAMPLES) return false
        chunks.addLast(samples)
        queuedSamples += samples.size
        return complete
    }

    @Synchronized fun available(): Int = queuedSamples + ((current?.size ?: 0) - offset).coerceAtLeast(0)

    @Synchronized fun take(): Int {
        var selected = current
        if (selected == null || offset >= selected.size) {
            selected = chunks.pollFirst()
            current = selected
            offset = 0
            if (selected != null) queuedSamples -= selected.size
        }
        return selected?.getOrNull(offset++)?.toInt() ?: 0
    }

    private companion object { const val MAX_QUEUED_SAMPLES = 24_000 }
}
