/*
 * Gates the registration flow on a server-confirmed contact. A confirmation counts as usable only
 * while its token is non-blank and its deadline lies after nowMillis. The parser and the profile
 * submit check both rely on that test. Time-dependent checks take nowMillis, which defaults to the
 * system clock.
 */
package drabenor.windows.model

import org.json.JSONObject

/**
 * A deadline that fails to parse or has already passed yields 0. For example, a deadline 5000 ms
 * after nowMillis gives 5000.
 */
fun registrationVerificationRemainingMillis(expiresAt: String, nowMillis: Long = System.currentTimeMillis()): Long =
    runCatching { parseVerificationDeadline(expiresAt).toEpochMilli() - nowMillis }.getOrElse { 0L }.coerceAtLeast(0L)
fun isRegistrationConfirmationUsable(confirmation: PalVerificationConfirmation, nowMillis: Long = System.currentTimeMillis()): Boolean =
    confirmation.verificationToken.isNotBlank() && registrationVerificationRemainingMillis(confirmation.expiresAt, nowMillis) > 0L

fun parseContactVerificationConfirmation(
    response: JSONObject,
    nowMillis: Long = System.currentTimeMillis(),
): PalVerificationConfirmation {
    // Missing or non-string fields become empty strings, and those then fail the usability check.
    val confirmation = PalVerificationConfirmation(
        (response.opt("verificationToken") as? String).orEmpty(),
        (response.opt("expiresAt") as? String).orEmpty(),
    )
    // Throws IllegalStateException with the user-facing message when verified is false or absent.
    check(response.optBoolean("verified") && isRegistrationConfirmationUsable(confirmation, nowMillis)) {
        "Сервер не подтвердил контакт. Запросите новый код и повторите проверку."
    }
    return confirmation
}
/**
 * Drops results from superseded requests. For example, request version 3 is rejected once the
 * current version is 4.
 */
fun canAcceptRegistrationContactResult(requestVersion: Int, currentVersion: Int, registrationOpen: Boolean): Boolean =
    registrationOpen && requestVersion == currentVersion
fun canSubmitRegistrationProfile(
    contact: RegistrationVerifiedContact?,
    handle: String,
    displayName: String,
    password: String,
    gender: String,
    legalAccepted: Boolean,
    busy: Boolean,
    verifiedPhone: String?,
    enteredPhone: String,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean =
    contact != null
        && registrationContactMeetsPhonePolicy(contact.methodId)
        && isRegistrationConfirmationUsable(contact.confirmation, nowMillis)
        && sameRegistrationPhone(verifiedPhone, enteredPhone)
        && handle.isNotBlank()
        && displayName.isNotBlank()
        && password.length >= 8
        && gender in setOf("male", "female")
        && legalAccepted
        && !busy

// False when there is no confirmed phone or it cannot be normalized.
fun sameRegistrationPhone(confirmed: String?, entered: String): Boolean =
    confirmed?.let(::normalizePhone)?.let { it == normalizePhone(entered) } ?: false
