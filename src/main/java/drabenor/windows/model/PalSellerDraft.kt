/*
 * Holds a seller registration draft: problem() validates it, payload() turns it into trimmed JSON,
 * and parse() rebuilds a draft from JSON. payload() checks nothing itself, so problem() returning
 * null is what shows the draft is complete.
 */
package drabenor.windows.model

import org.json.JSONObject

data class PalSellerDraft(
    val entityType: String = "individual_entrepreneur",
    val registeredName: String = "",
    val taxId: String = "",
    val registrationNumber: String = "",
    val legalAddress: String = "",
    val contactEmail: String = "",
    val contactPhone: String = "",
    val expectedRevision: Long = 0L,
) {
    /**
     * Returns only the first failing rule's message, or null. An unknown entityType hides every
     * later error. The tax ID needs 10 digits for legal_entity and 12 otherwise.
     */
    fun problem(): String? = when {
        entityType !in PAL_SELLER_TYPES -> "Выберите статус продавца"
        registeredName.trim().length !in 2..255 -> "Укажите полное наименование или ФИО продавца"
        !taxId.trim().matches(Regex(if (entityType == "legal_entity") "[0-9]{10}" else "[0-9]{12}")) -> "Проверьте ИНН продавца"
        // self_employed skips the registration number; legal_entity needs 13 digits, other types
        // 15.
        entityType != "self_employed" && !registrationNumber.trim().matches(Regex(if (entityType == "legal_entity") "[0-9]{13}" else "[0-9]{15}")) -> "Укажите ОГРН или ОГРНИП продавца"
        entityType == "legal_entity" && legalAddress.trim().length !in 5..500 -> "Укажите юридический адрес организации"
        contactEmail.isBlank() && contactPhone.isBlank() -> "Укажите почту или телефон для обращений"
        // A phone must be + and 10 to 15 digits, e.g. +79991234567 has 11.
        contactPhone.isNotBlank() && !contactPhone.trim().matches(Regex("\\+[0-9]{10,15}")) -> "Укажите телефон в международном формате, начиная с +"
        else -> null
    }
    /**
     * Fields that problem() ignores for the chosen type are sent as empty strings.
     */
    fun payload(): JSONObject = JSONObject()
        .put("entityType", entityType)
        .put("registeredName", registeredName.trim())
        .put("taxId", taxId.trim())
        .put("registrationNumber", if (entityType == "self_employed") "" else registrationNumber.trim())
        .put("legalAddress", if (entityType == "legal_entity") legalAddress.trim() else "")
        .put("contactEmail", contactEmail.trim())
        .put("contactPhone", contactPhone.trim())
        .put("expectedRevision", expectedRevision)
    companion object {
        // Missing keys become empty strings and revision 0; entityType falls back to the
        // constructor default.
        fun parse(value: JSONObject) = PalSellerDraft(
            value.optString("entityType", "individual_entrepreneur"), value.optString("registeredName"), value.optString("taxId"),
            value.optString("registrationNumber"), value.optString("legalAddress"), value.optString("contactEmail"), value.optString("contactPhone"), value.optLong("expectedRevision"),
        )
    }
}
