/*
 * Keeps a rolling call transcript: segments keyed by number, pruned by age and count, joined with
 * spaces and cut to the last 4,000 characters. update accepts only the newest segment number or a
 * later one, normalizes its text and reports whether the joined result changed. The clock never
 * moves backward, so an earlier timestamp cannot revive pruned text.
 */
package drabenor.windows.calls

internal class DrabeNorCallTranscriptContext(
    private val maximumAgeMillis: Long = 30_000L,
    private val maximumSegments: Int = 8,
) {
    private data class Segment(val revision: Long, val final: Boolean, val observedAt: Long, val text: String)
    data class Update(val text: String, val accepted: Boolean, val changed: Boolean)
    private val segments = LinkedHashMap<Long, Segment>()
    private var latest = -1L
    private var now = -1L
    init { require(maximumAgeMillis in 1_000L..60_000L && maximumSegments in 1..32) }

    fun current(nowMillis: Long): String {
        now = maxOf(now, nowMillis)
        segments.entries.removeAll { now - it.value.observedAt > maximumAgeMillis }
        return segments.values.map { it.text }.filter(String::isNotEmpty).joinToString(" ").takeLast(4_000)
    }

    fun update(segment: Long, text: String, nowMillis: Long, isFinal: Boolean, revision: Long): Update {
        val previous = current(nowMillis)
        val old = segments[segment]
        // Rejects older segments, and repeats of the newest one that are final or lack a higher
        // revision.
        if (segment < latest || segment < 0L || revision < 0L ||
            (segment == latest && (old == null || old.final || revision <= old.revision))) {
            return Update(previous, accepted = false, changed = false)
        }
        val next = DrabeNorCallProtectionModel.normalize(text.takeLast(4_000))
        latest = segment
        // Unchanged text keeps its original timestamp so it still ages out on schedule.
        segments[segment] = Segment(revision, isFinal, if (old?.text == next) old?.observedAt ?: now else now, next)
        // Keys only grow, so the first key is the oldest.
        while (segments.size > maximumSegments) segments.remove(segments.keys.first())
        val result = current(nowMillis)
        return Update(result, accepted = true, changed = previous != result)
    }

    fun clear() { segments.clear(); latest = -1L; now = -1L }
}
