/*
 * Holds one marketplace listing and builds it from a JSON object. The price is kept as a whole
 * number of kopecks and is turned into a rouble label only when the label is read. Optional text
 * fields default to empty strings, and the review is absent unless the JSON supplies one.
 */
package drabenor.windows.model

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

data class PalMarketplaceListing(
    val id: String,
    val kind: String,
    val title: String,
    val category: String,
    val priceKopecks: Long,
    val priceUnit: String,
    val city: String,
    val thumbnailUrl: String,
    val isOwner: Boolean,
    val isSynthetic: Boolean,
    val description: String = "",
    val phone: String = "",
    val imageUrl: String = "",
    val ownerName: String = "",
    val ownerHandle: String = "",
    val clientId: String = "",
    val ownerId: String = "",
    val commercialReview: PalMarketplaceCommercialReview? = null,
) {
    /**
     * Computed again on each read. Kopecks are scaled down by two decimal places and formatted for
     * ru-RU, so 12345 gives "123,45 ₽" and 15000 gives "150 ₽". Zero shows the free label instead.
     */
    val priceLabel: String
        get() = if (priceKopecks == 0L) "Бесплатно"
        else NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
            maximumFractionDigits = 2
        }.format(BigDecimal.valueOf(priceKopecks, 2)) + " ₽"

    companion object {
        /**
         * The keys read with getString or getLong (id, kind, title, priceKopecks, thumbnailUrl)
         * are required and throw JSONException when missing. optString fields fall back to an
         * empty string, and optBoolean flags fall back to false.
         */
        fun parse(value: JSONObject): PalMarketplaceListing {
            return PalMarketplaceListing(
                id = value.getString("id"),
                kind = value.getString("kind"),
                title = value.getString("title"),
                category = value.optString("category"),
                priceKopecks = value.getLong("priceKopecks"),
                priceUnit = value.optString("priceUnit"),
                city = value.optString("city"),
                thumbnailUrl = value.getString("thumbnailUrl"),
                isOwner = value.optBoolean("isOwner"),
                isSynthetic = value.optBoolean("isSynthetic"),
                description = value.optString("description"),
                phone = value.optString("phone"),
                imageUrl = value.optString("imageUrl"),
                ownerName = value.optString("ownerName"),
                ownerHandle = value.optString("ownerHandle"),
                clientId = value.optString("clientId"),
                ownerId = value.optString("ownerId"),
                commercialReview = value.optJSONObject("commercialReview")?.let {
                    // Built only when commercialReview is a JSON object. Inside it, caseId, reason
                    // and effectiveAt are required.
                    PalMarketplaceCommercialReview(
                        caseId = it.getString("caseId"),
                        reason = it.getString("reason"),
                        effectiveAt = it.getString("effectiveAt"),
                        restricted = it.optBoolean("restricted"),
                    )
                },
            )
        }
    }
}
