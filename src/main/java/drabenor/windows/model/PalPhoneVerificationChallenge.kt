/*
 * Immutable holder for a phone verification challenge; fields left unset default to a code length
 * of six, method "call_sms" and mode "code".
 */
package drabenor.windows.model

data class PalPhoneVerificationChallenge(
    val id: String,
    val delivery: String,
    val maskedPhone: String,
    val expiresAt: String,
    val codeLength: Int = 6,
    val callTo: String? = null,
    val method: String = "call_sms",
    val actionUrl: String? = null,
    val verificationMode: String = "code",
)
