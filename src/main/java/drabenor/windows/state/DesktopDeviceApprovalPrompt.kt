/*
 * One incoming sign-in request captured with the account fence, client and generation, so the
 * controller can tell a stale prompt.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalIncomingDeviceApproval

class DesktopDeviceApprovalPrompt internal constructor(
    internal val approval: PalIncomingDeviceApproval,
    internal val sessionFence: DesktopSessionFence,
    internal val api: DrabeNorApiClient,
    internal val generation: Long,
)
