/*
 * Holds a verification token and its expiry, and toString never prints either value.
 */
package drabenor.windows.model

data class PalVerificationConfirmation(
    val verificationToken: String,
    val expiresAt: String
) {
    override fun toString(): String = "PalVerificationConfirmation(redacted)"
}
