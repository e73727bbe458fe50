/*
 * Holds a verified contact and its confirmation, and toString hides every field.
 */
package drabenor.windows.model

class RegistrationVerifiedContact(
 val methodId: String,
 val maskedContact: String,
 val confirmation: PalVerificationConfirmation,
) {
 override fun toString(): String = "RegistrationVerifiedContact(redacted)"
}
