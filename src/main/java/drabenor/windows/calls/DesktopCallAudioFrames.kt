/*
 * Cuts incoming PCM chunks into fixed frames of 160 samples and hands each full frame to emit,
 * along with a timestamp and the origin range it covers. offer checks each chunk and copies its
 * samples into the shared frame buffer, carrying any partial frame over to the next call. The
 * partial frame is dropped when the target changes, when a chunk overlaps earlier audio from the
 * same epoch, or when a chunk does not join onto the previous one. Both methods are synchronized,
 * so clear never interleaves with a frame being filled.
 */
package drabenor.windows.calls

internal class DesktopCallAudioFrames(
    private val emit: (
        DrabeNorCallDirectAudio.Target,
        DrabeNorCallMediaOwnership.Interval,
        ShortArray,
        Int,
        Long,
        DrabeNorCallAudioOrigin.Range
    ) -> Unit
) {
    private var target: DrabeNorCallDirectAudio.Target? = null
    private var previous: DrabeNorCallAudioOrigin.Range? = null
    /**
     * Reused for every frame, so emit is given this same array each time, with used as its valid
     * length.
     */
    private val frame = ShortArray(160)
    private var used = 0
    private var start = 0L

    @Synchronized
    fun clear() {
        target = null
        previous = null
        used = 0
        frame.fill(0)
    }

    @Synchronized
    fun offer(
        next: DrabeNorCallDirectAudio.Target,
        interval: DrabeNorCallMediaOwnership.Interval,
        pcm: ShortArray,
        capturedAt: Long,
        origin: DrabeNorCallAudioOrigin.Range
    ) {
        // Chunks are accepted only if next matches the interval, they hold 1 to 1600 samples, and
        // the origin length equals the sample count. Anything else is ignored without changing
        // state.
        if (
            !next.matches(interval) ||
            pcm.size == 0 ||
            pcm.size > 1600 ||
            origin.end - origin.start != pcm.size.toLong()
        ) return
        // A new target discards the partial frame and the overlap history.
        if (target != next) {
            target = next
            previous = null
            used = 0
        }
        val priorOrigin = previous
        // Audio overlapping what was already taken from the same epoch is dropped.
        if (
            priorOrigin != null &&
            priorOrigin.epoch == origin.epoch &&
            origin.start < priorOrigin.end
        ) {
            // previous is left unchanged here, so later chunks are still compared against the last
            // accepted range.
            used = 0
            return
        }
        // A partial frame is only continued when prior.append(origin) returns non-null.
        if (priorOrigin != null && priorOrigin.append(origin) == null) used = 0
        var source = 0
        while (source < pcm.size) {
            // For a frame that spans two chunks, start comes from the earlier chunk.
            if (used == 0) start = origin.start + source
            val count = minOf(frame.size - used, pcm.size - source)
            pcm.copyInto(frame, used, source, source + count)
            used += count
            source += count
            if (used == frame.size) {
                // The timestamp is moved back by the samples still left in this chunk, at 16 per
                // millisecond. For a 480-sample chunk, the first frame leaves 320 samples, so it
                // is stamped 20 ms before capturedAt.
                val timestamp =
                    capturedAt - ((pcm.size - source) * 1_000L / 16000)
                emit(
                    next,
                    interval,
                    frame,
                    used,
                    timestamp,
                    DrabeNorCallAudioOrigin.Range(origin.epoch, start, start + used)
                )
                used = 0
            }
        }
        previous = origin
    }
}
