/*
 * Holds an email verification challenge; codeLength is 6 unless the caller passes another value.
 */
package drabenor.windows.model

data class PalEmailVerificationChallenge(
    val id: String,
    val maskedEmail: String,
    val expiresAt: String,
    val codeLength: Int = 6
)
