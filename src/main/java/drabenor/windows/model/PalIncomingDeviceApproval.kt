/*
 * Bundles a challenge id, signing input, requesting device details and expiry text.
 */
package drabenor.windows.model

internal data class PalIncomingDeviceApproval(
    val challengeId: String,
    val signingInput: String,
    val requestingDeviceName: String,
    val platform: String,
    val expiresAt: String,
)
