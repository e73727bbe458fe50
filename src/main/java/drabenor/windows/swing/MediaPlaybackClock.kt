/*
 * Tracks a playback position in milliseconds as a stored base plus the nanosecond time elapsed
 * since play. Pause folds the elapsed time into the base, and seek replaces the base and bumps
 * revision so readers can detect jumps.
 */
package drabenor.windows.swing

class MediaPlaybackClock(
    private val nanos: () -> Long = System::nanoTime,
) {
    data class State(val positionMillis: Double, val playing: Boolean, val revision: Long)

    private var base = 0.0
    private var started = 0L
    private var playing = false
    private var revision = 0L

    @Synchronized fun snapshot(): State = State(
        base + if (playing) (nanos() - started).coerceAtLeast(0L) / 1_000_000.0 else 0.0,
        playing,
        revision,
    )

    @Synchronized fun play() { if (!playing) { started = nanos(); playing = true } }
    @Synchronized fun pause() { base = snapshot().positionMillis; playing = false }
    /**
     * Resetting started makes a playing clock count on from the new position. The playing flag is
     * left unchanged.
     */
    @Synchronized fun seek(position: Double) { require(position.isFinite()); base = position.coerceAtLeast(0.0); started = nanos(); revision++ }
}
