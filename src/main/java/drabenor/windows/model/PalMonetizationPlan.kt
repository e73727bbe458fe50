/*
 * Describes one purchasable plan: tier, period, pricing in minor units, availability and promotion
 * text.
 */
package drabenor.windows.model

/**
 * Every field is required; none has a default value.
 */
data class PalMonetizationPlan(
    val code: String,
    val tier: String,
    val title: String,
    val periodDays: Int,
    val durationMonths: Int,
    val originalAmountMinor: Long,
    val amountMinor: Long,
    val currency: String,
    val available: Boolean,
    val providerConfigured: Boolean,
    val discountPercent: Int,
    val promotionMessage: String
)
