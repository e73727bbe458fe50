/*
 * Holds a challenge id, poll token and expiry string, with qrPayload left null unless given.
 */
package drabenor.windows.model

data class PalOutgoingDeviceApproval(
    val challengeId: String,
    val pollToken: String,
    val expiresAt: String,
    val qrPayload: String? = null
)
