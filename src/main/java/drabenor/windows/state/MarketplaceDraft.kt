/*
 * Holds a marketplace listing's fields as the user typed them, checks them and builds the JSON
 * request body. validation returns the first broken rule's message, or null when all pass. payload
 * should only be called after validation passes: it requires the price to parse and otherwise
 * throws IllegalArgumentException.
 */
package drabenor.windows.state

import org.json.JSONObject
import drabenor.windows.model.marketplacePriceKopecks

internal data class MarketplaceDraft(
    val clientId: String,
    val kind: String,
    val title: String,
    val description: String,
    val category: String,
    val price: String,
    val priceUnit: String,
    val city: String,
    val phone: String
) {
    /**
     * Checks run in a fixed order and the first failure is returned, so a missing photo is
     * reported before any text problem; null means the draft is ready to send.
     */
    fun validation(hasPhoto: Boolean): String? {
        if (!hasPhoto) return "Добавьте фотографию товара или услуги"
        if (title.trim().length !in 3..100) return "Название должно содержать от 3 до 100 символов"
        if (description.trim().length !in 10..3000) return "Добавьте описание от 10 до 3000 символов"
        if (category.trim().length !in 2..60) return "Укажите категорию"
        if (city.trim().length !in 2..80) return "Укажите город"
        // The trimmed phone may hold at most 30 characters: an optional leading plus, then digits,
        // spaces, parentheses and hyphens, with 10 to 15 digits in all. For example, "+7 (912)
        // 345-67-89" has 11 digits and passes.
        if (phone.trim().length > 30 ||
            !phone.trim().matches(Regex("\\+?[0-9 ()-]+")) ||
            phone.count(Char::isDigit) !in 10..15
        ) return "Проверьте контактный телефон"
        if (marketplacePriceKopecks(price) == null) return "Укажите цену в рублях; 0 — бесплатно"
        if (priceUnit.trim().length > 40) return "Сократите пояснение к цене до 40 символов"
        if (kind !in setOf("goods", "service") || clientId.length !in 1..80) {
            return "Не удалось подготовить объявление"
        }
        return null
    }

    /**
     * Text fields are sent trimmed, sellerType is always "private", and attachmentId is included
     * only when it is non-null.
     */
    fun payload(attachmentId: String? = null): JSONObject =
        JSONObject()
            .put("clientId", clientId)
            .put("kind", kind)
            .put("sellerType", "private")
            .put("title", title.trim())
            .put("description", description.trim())
            .put("category", category.trim())
            .put("priceKopecks", requireNotNull(marketplacePriceKopecks(price)))
            .put("priceUnit", priceUnit.trim())
            .put("city", city.trim())
            .put("phone", phone.trim())
            .apply { attachmentId?.let { put("attachmentId", it) } }
}
