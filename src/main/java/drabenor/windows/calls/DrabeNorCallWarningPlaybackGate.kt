/*
 * Lets one spoken call warning play at a time and spaces out repeats. tryStart makes a new
 * Playback active, or returns null if one is already playing or the same call and family finished
 * too recently. complete records when that call and family finished and frees the slot. clear
 * forgets both. Callers must pass back the same Playback object, because object identity decides
 * whether it is still active.
 */
package drabenor.windows.calls

import java.util.LinkedHashMap
import java.util.UUID

internal class DrabeNorCallWarningPlaybackGate(
    private val nowMillis: () -> Long,
    private val repeatPauseMillis: Long = 20_000L
) {
    class Playback internal constructor(
        val callId: String, val category: String, val sequence: Long
    ) {
        val attemptId: String = UUID.randomUUID().toString()
        var outputStarted = false
            internal set
        val utteranceId: String get() = "drabenor-call-warning-$sequence"
        val family: String get() = DrabeNorCallRiskController.family(category)
    }

    private var sequence = 0L
    var active: Playback? = null
        private set
    private val completedAt = LinkedHashMap<Pair<String, String>, Long>()

    // Only a danger warning on the same call may preempt a non-danger playback.
    fun tryStart(
        callId: String,
        category: String,
        allowUrgentPreemption: Boolean = false
    ): Playback? {
        val family = DrabeNorCallRiskController.family(category)
        active?.let {
            if (!allowUrgentPreemption || it.callId != callId ||
                family != "danger" || it.family == "danger") return null
        }
        completedAt[callId to family]?.let {
            // With the default pause, a warning that finished at 100000 blocks the same call and
            // family at 115000 and allows it again at 120000.
            if (nowMillis() - it < repeatPauseMillis) return null
        }
        // A preempted playback is replaced without recording its finish time, so a later complete
        // on it returns false.
        return Playback(callId, category, ++sequence).also { active = it }
    }

    fun isActive(playback: Playback): Boolean = active === playback

    fun complete(playback: Playback): Boolean {
        if (!isActive(playback)) return false
        completedAt[playback.callId to playback.family] = nowMillis()
        active = null
        return true
    }

    fun clear() {
        active = null
        completedAt.clear()
    }
}
