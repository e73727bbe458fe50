/*
 * Holds a pending recovery-code challenge. The code length defaults to six and the message
 * defaults to empty.
 */
package drabenor.windows.model

data class PalAccountRecoveryChallenge(
    val id: String,
    val contactType: String,
    val delivery: String,
    val maskedContact: String,
    val expiresAt: String,
    val codeLength: Int = 6,
    val callTo: String? = null,
    val message: String = "",
)
