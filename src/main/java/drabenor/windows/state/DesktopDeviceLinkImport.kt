/*
 * One attempt to approve another device's code, tied to account, client and generation; flags
 * record cancel, submit and the challenge.
 */
package drabenor.windows.state

import drabenor.windows.data.DrabeNorApiClient

class DesktopDeviceLinkImport internal constructor(
    internal val sessionFence: DesktopSessionFence,
    internal val api: DrabeNorApiClient,
    internal val generation: Long,
) {
    internal var cancelled = false
    internal var submitted = false
    internal var challengeId: String? = null
}
