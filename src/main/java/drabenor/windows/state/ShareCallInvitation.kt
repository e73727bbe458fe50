/*
 * Shares a call's conference with a user. It gets the conference id from the manager and posts the
 * user id and request id to that conference's share endpoint. Before and after the post it checks
 * that the call is still current.
 */
package drabenor.windows.state

import org.json.JSONObject
import drabenor.windows.calls.DesktopCallManager
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalUser

internal suspend fun DesktopController.shareCallInvitation(
    manager: DesktopCallManager,
    callId: String,
    user: PalUser,
    requestId: String,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    current: () -> Boolean,
): Boolean {
    val sessionId = manager.invitationConference(callId)
    // Throws if the caller's check fails, the controller now holds another manager, or the invite
    // is no longer current.
    if (!(current() && callManager === manager && isCallInviteCurrent(callId))) {
        error("Звонок уже завершён")
    }
    currentApi.arkObject(
        signedIn.token,
        "/api/v1/call-conferences/$sessionId/share",
        "POST",
        JSONObject().put("userId", user.id).put("requestId", requestId),
    )
    // Repeated after the POST, so a call that ended during the request throws instead of returning
    // true.
    if (!(current() && callManager === manager && isCallInviteCurrent(callId))) {
        error("Звонок уже завершён")
    }
    return true
}
