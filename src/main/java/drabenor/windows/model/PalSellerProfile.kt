/*
 * Holds a seller's public details and verification state. parse fills it from JSON with defaults
 * for missing keys, description renders it as newline-joined lines, draft turns it into an
 * editable draft carrying the revision, and cachePayload writes it back to JSON. cachePayload
 * starts from the draft's payload, so both stay in step.
 */
package drabenor.windows.model

import org.json.JSONObject

data class PalSellerProfile(
    val entityType: String,
    val registeredName: String,
    val taxId: String,
    val registrationNumber: String,
    val legalAddress: String,
    val contactEmail: String,
    val contactPhone: String,
    val revision: Long,
    val verificationStatus: String,
    val verified: Boolean,
    val verificationValidUntil: Long
) {
    /**
     * The profile counts as verified only when the flag is set, the status is exactly "verified"
     * and the expiry is strictly after now, so a validUntil equal to now gives false.
     */
    fun isVerifiedAt(now: Long) =
        verified && verificationStatus == "verified" && verificationValidUntil > now

    fun description(now: Long = System.currentTimeMillis()): String {
        // Unknown type codes fall back to a generic label, and every type but legal_entity gets
        // the other registration label.
        val type = PAL_SELLER_TYPES[entityType] ?: "Продавец"
        val registration = if (entityType == "legal_entity") "ОГРН" else "ОГРНИП"
        return buildList {
            add(type)
            add(registeredName)
            add("ИНН: $taxId")
            if (registrationNumber.isNotBlank()) add("$registration: $registrationNumber")
            // The address is listed only for legal entities, even when other types have one.
            if (entityType == "legal_entity" && legalAddress.isNotBlank()) add("Юридический адрес: $legalAddress")
            if (contactEmail.isNotBlank()) add("Почта для обращений: $contactEmail")
            if (contactPhone.isNotBlank()) add("Телефон для обращений: $contactPhone")
            // The last line always states the verification result at the given time.
            add(if (isVerifiedAt(now)) "Реквизиты и полномочия продавца проверены." else "Сведения указаны продавцом. Действующая проверка не подтверждена.")
        }.joinToString("\n")
    }

    /**
     * The current revision is passed on as expectedRevision.
     */
    fun draft() = PalSellerDraft(
        entityType = entityType,
        registeredName = registeredName,
        taxId = taxId,
        registrationNumber = registrationNumber,
        legalAddress = legalAddress,
        contactEmail = contactEmail,
        contactPhone = contactPhone,
        expectedRevision = revision
    )

    /**
     * expectedRevision is swapped for revision and the verification fields are added, which are
     * the extra keys parse reads.
     */
    fun cachePayload(): JSONObject = draft().payload().apply {
        remove("expectedRevision")
        put("revision", revision)
        put("verificationStatus", verificationStatus)
        put("verified", verified)
        put("verificationValidUntil", verificationValidUntil)
    }

    companion object {
        /**
         * Null input gives null, and missing keys become empty strings, 0 or false, so such a
         * profile is never verified.
         */
        fun parse(value: JSONObject?): PalSellerProfile? = value?.let {
            PalSellerProfile(
                entityType = it.optString("entityType"),
                registeredName = it.optString("registeredName"),
                taxId = it.optString("taxId"),
                registrationNumber = it.optString("registrationNumber"),
                legalAddress = it.optString("legalAddress"),
                contactEmail = it.optString("contactEmail"),
                contactPhone = it.optString("contactPhone"),
                revision = it.optLong("revision"),
                verificationStatus = it.optString("verificationStatus"),
                verified = it.optBoolean("verified"),
                verificationValidUntil = it.optLong("verificationValidUntil")
            )
        }
    }
}
