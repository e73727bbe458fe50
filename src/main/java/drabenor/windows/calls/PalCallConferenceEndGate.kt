/*
 * Remembers ended sessions from call.end events whose sessionId equals callId and parses as a
 * UUID. permits refuses those sessions. The set holds at most 128 entries and drops the oldest
 * first.
 */
package drabenor.windows.calls

import java.util.UUID
import org.json.JSONObject

internal class PalCallConferenceEndGate {
    private val ended = linkedSetOf<String>()

    fun record(event: JSONObject) {
        if (event.optString("type") != "call.end") return
        val sessionId = event.optString("sessionId")
        if (sessionId != event.optString("callId")) return
        if (runCatching { UUID.fromString(sessionId) }.isFailure) return
        ended += sessionId
        while (ended.size > 128) ended.remove(ended.first())
    }

    fun permits(sessionId: String): Boolean = sessionId !in ended
}
