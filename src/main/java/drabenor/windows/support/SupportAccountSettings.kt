/*
 * Holds one account's signature; outgoingSignature() returns an empty string when it is disabled.
 */
package drabenor.windows.support

data class SupportAccountSettings(
    val signatureEnabled: Boolean = false,
    val signature: String = ""
) {
    fun outgoingSignature(): String = if (signatureEnabled) signature.trim() else ""
}
