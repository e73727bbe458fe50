/*
 * Validation outcome: either the accepted gender, ISO birth date, dating profile and consent, or
 * an error message.
 */
package drabenor.windows.model

sealed interface PalParaValidation {
    data class Valid(
        val gender: String,
        val birthDateIso: String,
        val dating: PalDatingProfile,
        val datingConsent: Boolean,
    ) : PalParaValidation
    data class Invalid(val message: String) : PalParaValidation
}
