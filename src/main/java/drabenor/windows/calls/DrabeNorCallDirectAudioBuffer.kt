/*
 * Packs fixed-size PCM frames into byte blocks with a header. offer checks each frame and queues
 * it, dropping the oldest once 80 are waiting. poll drains the queue into a buffer that becomes a
 * packet after 40 frames (40 × 160 samples × 2 bytes = 12,800 bytes) behind a 40-byte header. Any
 * break in timing or origin continuity throws away the partial block and bumps sequence, so
 * receivers see a gap in sequence numbers instead of spliced audio.
 */
package drabenor.windows.calls

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue

internal class DrabeNorCallDirectAudioBuffer {
    private val frames = ArrayBlockingQueue<Frame>(MAX_FRAMES)
    private var block = ByteBuffer.allocate(BLOCK_BYTES + HEADER_BYTES).order(ByteOrder.BIG_ENDIAN)
    /**
     * Capture time of the last frame poll examined, or -1 before any, used to detect capture gaps.
     */
    private var previousAt = -1L
    /**
     * Capture time of the first frame in the current partial block, or -1 when it is empty; it
     * drives both the one-second expiry and the age field in the header.
     */
    private var firstAt = -1L
    /**
     * Grows on each emitted block and on each discard, reset included, and is never rewound.
     */
    private var sequence = 0L
    private var previousOrigin: DrabeNorCallAudioOrigin.Range? = null
    private var blockOrigin: DrabeNorCallAudioOrigin.Range? = null

    init {
        block.position(HEADER_BYTES)
    }

    fun offer(
        pcm: ShortArray,
        length: Int,
        at: Long,
        origin: DrabeNorCallAudioOrigin.Range
    ) {
        // Only whole 160-sample frames are accepted; shorter or longer frames, or an array too
        // small for the length, are ignored without error.
        if (length != SAMPLES_PER_FRAME || length > pcm.size) return
        if (origin.end - origin.start != SAMPLES_PER_FRAME.toLong()) return
        // The samples are copied, so the caller may reuse its array after offer returns.
        val frame = Frame(pcm.copyOf(length), at, origin)
        // When the 80-slot queue is full, the oldest queued frame is dropped so the newest audio
        // is kept.
        if (!frames.offer(frame)) {
            frames.poll()
            frames.offer(frame)
        }
    }

    /**
     * Drops only the queued frames; unlike reset, it keeps the partial block, the continuity state
     * and sequence.
     */
    fun clear() = frames.clear()

    fun reset() {
        frames.clear()
        block.position(HEADER_BYTES)
        previousAt = -1L
        firstAt = -1L
        previousOrigin = null
        blockOrigin = null
        sequence += 1L
    }

    fun poll(now: Long): ByteArray? {
        while (true) {
            val frame = frames.poll() ?: return null
            val previous = previousOrigin
            // A frame that starts before the previous one ended in the same epoch discards the
            // partial block and is itself skipped, without updating previousAt or previousOrigin.
            if (
                previous != null &&
                previous.epoch == frame.origin.epoch &&
                frame.origin.start < previous.end
            ) {
                block.position(HEADER_BYTES)
                firstAt = -1L
                blockOrigin = null
                sequence += 1L
                continue
            }
            val lifetime = now - frame.capturedAt
            // A frame is stale when it was captured more than 800 ms before now or is stamped in
            // the future; for example, now 5,000 and capturedAt 4,100 give 900, which fails.
            val lifetimeExceeded = lifetime !in 0L..STALE_MILLISECONDS
            // Consecutive captures must be 0..40 ms apart: a 20 ms step passes, while 60 ms or a
            // backwards timestamp breaks continuity.
            val capturedGap = previousAt >= 0L && frame.capturedAt - previousAt !in
                0L..MAX_CAPTURED_GAP_MILLISECONDS
            val blockExpired = firstAt >= 0L && now - firstAt > MAX_BLOCK_MILLISECONDS
            // A null from append counts as an origin gap only when a previous origin exists, so
            // the first frame never triggers it.
            val originGap = previousOrigin?.append(frame.origin).let {
                it == null && previousOrigin != null
            }
            if (lifetimeExceeded || capturedGap || blockExpired || originGap) {
                block.position(HEADER_BYTES)
                firstAt = -1L
                blockOrigin = null
                sequence += 1L
            }
            // Continuity state advances even for a stale frame, so the next frame is compared
            // against this one.
            previousAt = frame.capturedAt
            previousOrigin = frame.origin

            // A stale frame has already reset the block above and is dropped here without being
            // written.
            if (now - frame.capturedAt !in 0L..STALE_MILLISECONDS) continue
            if (firstAt < 0L) firstAt = frame.capturedAt
            blockOrigin = blockOrigin?.append(frame.origin) ?: frame.origin
            // Samples are stored little-endian after the big-endian header.
            for (sample in frame.pcm) {
                block.put(sample.toByte())
                block.put((sample.toInt() shr 8).toByte())
            }
            if (block.position() == block.capacity()) {
                // Throws instead of letting sequence pass this fixed ceiling.
                check(sequence < 9_007_199_254_740_991L)
                sequence += 1L
                // Header: sequence, block age, origin epoch (two longs), origin start.
                block.putLong(0, sequence)
                // Age counts from the first frame's capture time, so it includes queueing delay;
                // for example, first captured at 1,000 and built at 1,900 writes 900.
                block.putLong(8, now - firstAt)
                // The merged origin must span exactly 6,400 samples, matching the 40 appended
                // frames.
                val origin = requireNotNull(blockOrigin)
                // Two bytes per sample.
                check(origin.end - origin.start == (BLOCK_BYTES / 2).toLong())
                block.putLong(16, origin.epoch.mostSignificantBits)
                block.putLong(24, origin.epoch.leastSignificantBits)
                block.putLong(32, origin.start)
                // The backing array is handed out and a new buffer is allocated, so later frames
                // never overwrite the returned packet.
                val packet = block.array()
                block = ByteBuffer.allocate(BLOCK_BYTES + HEADER_BYTES)
                    .order(ByteOrder.BIG_ENDIAN)
                block.position(HEADER_BYTES)
                firstAt = -1L
                blockOrigin = null
                return packet
            }
        }
    }

    private data class Frame(
        val pcm: ShortArray,
        val capturedAt: Long,
        val origin: DrabeNorCallAudioOrigin.Range
    )

    companion object {
        const val HEADER_BYTES = 40
        const val BLOCK_BYTES = 12_800
        private const val SAMPLES_PER_FRAME = 160
        private const val MAX_FRAMES = 80
        private const val MAX_BLOCK_MILLISECONDS = 1_000L
        private const val MAX_CAPTURED_GAP_MILLISECONDS = 40L
        private const val STALE_MILLISECONDS = 800L
    }
}
