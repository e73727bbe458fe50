/*
 * Immutable snapshot of form inputs, most kept as raw strings, including the birth date and the
 * min and max age bounds held as unparsed text.
 */
package drabenor.windows.model

data class PalParaDraft(
    val enabled: Boolean,
    val gender: String,
    val birthDateInput: String,
    val city: String,
    val about: String,
    val interestsText: String,
    val goals: Set<String>,
    val lookingForGender: String,
    val lookingForMinAgeText: String,
    val lookingForMaxAgeText: String,
    val lookingForText: String,
    val consentAccepted: Boolean
)
