/*
 * Describes a user's opt-in dating profile and the partner criteria they are seeking.
 */
package drabenor.windows.model

/**
 * Age and both age bounds are nullable and may be left unset, while lookingForGender defaults to
 * "any".
 */
data class PalDatingProfile(
    val enabled: Boolean = false,
    val consentVersion: String = "",
    val age: Int? = null,
    val city: String = "",
    val about: String = "",
    val interests: List<String> = emptyList(),
    val goals: List<String> = emptyList(),
    val lookingForGender: String = "any",
    val lookingForMinAge: Int? = null,
    val lookingForMaxAge: Int? = null,
    val lookingForText: String = ""
)
