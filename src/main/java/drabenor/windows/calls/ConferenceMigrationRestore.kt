/*
 * Restores a call after a conference migration loses. The losing job is cancelled and awaited
 * before any state is touched. Everything after that runs under the owner's conferenceMediaLock,
 * where the pending replacement is cleared and the call state is checked. Only if the call is
 * unchanged is it reset and the same event dispatched again.
 */
package drabenor.windows.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import org.json.JSONObject

/**
 * Отменяет проигравшую миграцию, выводит звонок из конференционного перехода
 * и заново обрабатывает событие миграции, если состояние звонка не изменилось.
 */
internal suspend fun restoreAfterConferenceMigration(
    losingMigration: Job?,
    owner: DesktopCallManager,
    replacement: DesktopCallManager.ConferenceReplacement,
    losingConnection: CompletableDeferred<Boolean>?,
    event: JSONObject,
    current: DesktopCallUiState,
    localSessionId: String,
) {
    // The job is joined outside the lock because a coroutine cannot suspend inside a synchronized
    // block; joining first means the cancelled migration has finished before its fields are read.
    losingMigration?.cancelAndJoin()
    synchronized(owner.conferenceMediaLock) {
        // The identity check stops a newer replacement from being cleared by a stale restore.
        if (owner.closed || owner.conferenceReplacement !== replacement) return
        owner.conferenceReplacement = null
        val active = owner.callState ?: return
        // Example: the same call id, CONNECTED, with a session id equal to localSessionId and
        // conferenceTransition true, a live peerConnection and a migration job that is either null
        // or the losing job counts as current.
        val stillCurrent = active.callId == current.callId &&
                active.phase == DesktopCallPhase.CONNECTED &&
                (active.conferenceSessionId == null ||
                        (active.conferenceSessionId == localSessionId &&
                                active.conferenceTransition)) &&
                owner.peerConnection != null &&
                (owner.conferenceMigrationJob == null ||
                        owner.conferenceMigrationJob === losingMigration)
        if (!stillCurrent) return
        losingConnection?.let(owner::closeConferenceConnection)
        owner.hostedConferenceRevision = null
        val restored = active.copy(conferenceSessionId = null, conferenceTransition = false)
        owner.callState = restored
        owner.notifyChanged()
        // The event is re-dispatched with conferenceSessionId null, so it is handled as a fresh
        // migration from a plain call.
        owner.receiveConferenceMigration(restored, event)
    }
}
