/*
 * A bot's task quota counts. The label shows the in-progress count only when pending is above
 * zero.
 */
package drabenor.windows.model

data class PalBotUsage(
    val limit: Long,
    val used: Long,
    val pending: Long,
    val remaining: Long,
) {
    val label get() =
        "Осталось задач: $remaining из $limit${if (pending > 0) " · В работе: $pending" else ""}"
}
