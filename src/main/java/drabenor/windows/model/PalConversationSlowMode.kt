/*
 * Lists slow-mode intervals in seconds and formats them, plus a countdown derived from a deadline.
 */
package drabenor.windows.model

val palSlowModeOptions = listOf(0, 5, 10, 30, 60, 300, 900, 3600)
fun palSlowModeLabel(seconds: Int) = when {
    seconds == 0 -> "Выкл."
    seconds < 60 -> "$seconds с"
    seconds < 3600 -> "${seconds / 60} мин"
    else -> "1 ч"
}

fun palSlowModeRemaining(deadlineMs: Long, elapsedMs: Long): Int =
    (deadlineMs - elapsedMs).coerceIn(0L, 3_600_000L).let { ((it + 999L) / 1000L).toInt() }

fun palSlowModeCountdownLabel(seconds: Int) = "${seconds.coerceAtLeast(0) / 60}:" +
    "${(seconds.coerceAtLeast(0) % 60).toString().padStart(2, '0')}"
