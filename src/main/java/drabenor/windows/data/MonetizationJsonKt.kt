/*
 * Maps an order JSON object onto PalMonetizationOrder, mostly by reading top-level fields. It also
 * reads the nested metadata, access and paymentReview objects, and it hands the payment object to
 * parseTariffPayment.
 */
package drabenor.windows.data

import org.json.JSONObject

import drabenor.windows.model.PalMonetizationOrder
import drabenor.windows.model.parseTariffPayment

fun parseMonetizationOrder(json: JSONObject): PalMonetizationOrder {
    // A missing nested object is replaced by an empty one, so its fields take the opt defaults
    // instead of throwing.
    val metadata = json.optJSONObject("metadata") ?: JSONObject()
    val access = json.optJSONObject("access") ?: JSONObject()
    val review = json.optJSONObject("paymentReview") ?: JSONObject()
    // originalAmountMinor falls back to amountMinor when it is absent, so {amountMinor: 9900}
    // gives 9900 for both fields. currency defaults to RUB, and parseTariffPayment receives null
    // when there is no payment object.
    return PalMonetizationOrder(
        id = json.optString("id"),
        productType = json.optString("productType"),
        planCode = json.optString("planCode"),
        originalAmountMinor = json.optLong("originalAmountMinor", json.optLong("amountMinor")),
        amountMinor = json.optLong("amountMinor"),
        currency = json.optString("currency", "RUB"),
        status = json.optString("status"),
        discountPercent = json.optInt("discountPercent"),
        paymentProviderConfigured = json.optBoolean("paymentProviderConfigured"),
        notice = metadata.optString("notice"),
        createdAt = json.optString("createdAt"),
        expiresAt = json.optString("expiresAt"),
        accessTier = access.optString("tier"),
        accessStartsAt = access.optString("startsAt"),
        accessEndsAt = access.optString("endsAt"),
        accessStatus = access.optString("status"),
        paymentReviewRequired = review.optBoolean("required"),
        paymentReviewCode = review.optString("code"),
        payment = parseTariffPayment(json.optJSONObject("payment")),
    )
}
