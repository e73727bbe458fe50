/*
 * Buffers up to capacity observations with their findings until take drains them. When the buffer
 * is full, a non-final entry is evicted first; a final observation that finds no room is dropped
 * and sets lostFinal, which only clear resets.
 */
package drabenor.windows.calls

class DrabeNorCallCandidateResults(private val capacity: Int = 64) {
    init { require(capacity in 1..64) }
    private val entries = ArrayList<Entry>()
    var lostFinal = false
        private set
    fun add(observation: DrabeNorCallRiskController.Observation, finding: List<DesktopCallSafetyFinding>?) {
        if (entries.size == capacity) {
            // Picks the oldest non-final entry; e.g. with entries final, partial, partial it
            // removes index 1.
            val partial = entries.indexOfFirst { !it.observation.final }
            if (partial < 0) {
                if (observation.final) lostFinal = true
                return
            }
            entries.removeAt(partial)
        }
        entries.add(Entry(observation, finding))
    }
    fun take(now: Long) = entries.mapNotNull { entry ->
        val age = now - entry.observation.observedAtMillis
        // Keeps ages from 0 to 300000 ms and drops non-final entries older than 10000 ms; a future
        // timestamp gives a negative age and is dropped too.
        if (age !in 0..300_000 || age > 10_000 && !entry.observation.final) return@mapNotNull null
        if (age > 10_000) entry.copy(observation = entry.observation.copy(final = true)) else entry
    }.also { entries.clear() }
    fun clear() { entries.clear(); lostFinal = false }
    data class Entry(val observation: DrabeNorCallRiskController.Observation, val finding: List<DesktopCallSafetyFinding>?)
}
