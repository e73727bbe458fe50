/*
 * Models a commercial-trading moderation case for a listing and renders its notice: either a
 * removal message or a move-to-shop deadline, then the reason on its own line.
 */
package drabenor.windows.model

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class PalMarketplaceCommercialReview(
    val caseId: String,
    val reason: String,
    val effectiveAt: String,
    val restricted: Boolean
) {
    val notice: String
        get() = buildString {
            // Falls back to a generic hint when effectiveAt cannot be parsed
            val deadline = runCatching {
                // Shifts the parsed instant into the system default zone, then formats it as
                // day.month.year hours:minutes.
                OffsetDateTime.parse(effectiveAt)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"))
            }.getOrDefault("см. решение модерации")
            // A restricted case shows the removal message, which does not include the deadline.
            if (restricted) {
                append("Объявление снято с барахолки: коммерческая торговля.")
            } else {
                append("Объявление признано коммерческим. Срок переноса в магазин: $deadline.")
            }
            append('\n')
            append(reason)
        }
}
