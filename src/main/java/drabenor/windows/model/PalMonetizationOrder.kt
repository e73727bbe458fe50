/*
 * Holds one monetization order as immutable values: plan, amounts in minor currency units before
 * and after discount, status, access window and payment-review flags, with timestamps kept as
 * strings.
 */
package drabenor.windows.model

/**
 * Only payment has a default (an empty PalTariffPayment), so every other field must be passed
 * explicitly.
 */
data class PalMonetizationOrder(
    val id: String,
    val productType: String,
    val planCode: String,
    val originalAmountMinor: Long,
    val amountMinor: Long,
    val currency: String,
    val status: String,
    val discountPercent: Int,
    val paymentProviderConfigured: Boolean,
    val notice: String,
    val createdAt: String,
    val expiresAt: String,
    val accessTier: String,
    val accessStartsAt: String,
    val accessEndsAt: String,
    val accessStatus: String,
    val paymentReviewRequired: Boolean,
    val paymentReviewCode: String,
    val payment: PalTariffPayment = PalTariffPayment()
)
