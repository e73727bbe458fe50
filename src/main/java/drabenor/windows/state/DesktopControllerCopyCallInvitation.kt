/*
 * Builds a call invitation link by getting the call's conference session, then asking the server
 * for that session's link.
 */
package drabenor.windows.state

import org.json.JSONObject
import drabenor.windows.calls.DesktopCallManager
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession
import drabenor.windows.model.parsePalCallInvitationLink

internal suspend fun DesktopController.copyCallInvitation(
    manager: DesktopCallManager,
    callId: String,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    current: () -> Boolean
): String {
    val sessionId = manager.invitationConference(callId)
    // Rechecked after every suspension, so a call that ended or changed manager meanwhile fails
    // instead of returning a link.
    check(current() && callManager === manager && isCallInviteCurrent(callId)) { "Звонок уже завершён" }
    val url =
        currentApi.arkObject(signedIn.token, "/api/v1/call-conferences/$sessionId/link", "POST", JSONObject())
            .getString("url")
    check(current() && callManager === manager && isCallInviteCurrent(callId)) { "Звонок уже завершён" }
    // Fails when the link doesn't parse or names a different session.
    check(parsePalCallInvitationLink(url)?.sessionId == sessionId) { "Не удалось получить приглашение" }
    return url
}
