/*
 * Describes a bot offer and derives a subscription label from its terms.
 */
package drabenor.windows.model

import java.math.BigDecimal

data class PalBot(
    val id: String,
    val user: PalUser,
    val description: String,
    val priceMinor: Long?,
    val periodDays: Int?,
    val subscribed: Boolean,
    val expiresAt: String?,
    val ai: PalBotAi? = null,
    val usage: PalBotUsage? = null
) {
    /**
     * An active subscription takes precedence; otherwise priceMinor 15000 with periodDays 30 gives
     * "150 ₽ / 30 дн.", and a missing price or period falls back to the generic label.
     */
    val subscriptionLabel: String
        get() = when {
            subscribed -> "Подписка активна"
            // priceMinor holds the price in minor units, shown with two decimal places
            priceMinor != null && periodDays != null ->
                "${BigDecimal.valueOf(priceMinor, 2).stripTrailingZeros().toPlainString()} ₽ / $periodDays дн."
            else -> "Платная подписка"
        }
}
