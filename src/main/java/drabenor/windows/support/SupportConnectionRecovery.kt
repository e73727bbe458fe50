/*
 * Schedules reconnect attempts for each support account with backoff. observe reads each snapshot.
 * It drops tracking once a session exists or no stored session remains, and pauses while the
 * snapshot is initializing or busy. Otherwise it sets a due time from reconnectDelayMillis.
 * takeReady hands out the earliest due account and counts the attempt. nextDelayMillis tells the
 * caller how long to wait.
 */
package drabenor.windows.support

import drabenor.windows.state.DesktopSnapshot
import drabenor.windows.state.reconnectDelayMillis

internal class SupportConnectionRecovery(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    // Per-account attempt count; it feeds the backoff and tops out at 8.
    private val attempts = mutableMapOf<SupportAccount, Int>()
    // Due time in monotonic milliseconds for each account waiting to reconnect.
    private val readyAt = linkedMapOf<SupportAccount, Long>()

    fun observe(account: SupportAccount, state: DesktopSnapshot) {
        if (state.session != null || !state.hasStoredSession) {
            forget(account)
            return
        }
        if (state.initializing || state.busy) {
            readyAt.remove(account)
            return
        }
        if (account !in readyAt) {
            // An existing due time is kept, so repeated snapshots never push it later.
            readyAt[account] = nowMillis() + reconnectDelayMillis(attempts[account] ?: 0, 30_000)
        }
    }

    fun takeReady(): SupportAccount? {
        val next = readyAt.entries
            .minByOrNull { it.value }
            ?.takeIf { it.value <= nowMillis() }
            ?.key ?: return null
        readyAt.remove(next)
        attempts[next] = ((attempts[next] ?: 0) + 1).coerceAtMost(8)
        return next
    }

    fun nextDelayMillis(): Int? {
        val next = readyAt.values.minOrNull() ?: return null
        // An overdue entry gives 1, never zero or negative; for example, a due time 500 ms past
        // returns 1.
        return (next - nowMillis()).coerceIn(1, 30_000).toInt()
    }

    fun retryNow(account: SupportAccount) {
        // The due time becomes now, but the attempt count is kept.
        readyAt[account] = nowMillis()
    }

    fun forget(account: SupportAccount) {
        attempts.remove(account)
        readyAt.remove(account)
    }
}
