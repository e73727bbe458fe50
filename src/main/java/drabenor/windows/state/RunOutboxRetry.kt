/*
 * Waits, clears the scheduled retry state, and then flushes the outbox.
 */
package drabenor.windows.state

import kotlinx.coroutines.delay

internal suspend fun DesktopController.runOutboxRetry(delayMillis: Long) {
    // Capped at five minutes, so 600000 ms waits 300000 ms.
    delay(delayMillis.coerceAtMost(300_000L))
    outboxRetryJob = null
    outboxRetryAt = null
    flushOutboxAsync()
}
