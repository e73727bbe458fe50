/*
 * Passes a saved draft to onLoaded only if the session still matches the captured fence.
 */
package drabenor.windows.state

import drabenor.windows.data.DesktopStoredDraft

internal fun DesktopController.deliverMessageDraft(
    expectedAccount: DesktopSessionFence,
    onLoaded: (DesktopStoredDraft) -> Unit,
    saved: DesktopStoredDraft,
) {
    if (expectedAccount.matches(session)) {
        onLoaded(saved)
    }
}
