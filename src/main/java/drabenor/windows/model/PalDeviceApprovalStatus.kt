/*
 * Pairs a device-approval status string with an optional session, which defaults to null.
 */
package drabenor.windows.model

data class PalDeviceApprovalStatus(
    val status: String,
    val session: PalSession? = null
)
