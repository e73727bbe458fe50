/*
 * Holds a security-code challenge. Here codeLength has no default and must be given.
 */
package drabenor.windows.model

data class PalAccountSecurityChallenge(
    val id: String,
    val required: Boolean,
    val action: String,
    val maskedEmail: String,
    val expiresAt: String,
    val codeLength: Int,
)
