/*
 * Posts an invitation link's session id, inviter id and token to the call-invitations open
 * endpoint with the signed-in token, and returns the server's JSON reply.
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalCallInvitationLink
import drabenor.windows.model.PalSession

suspend fun openCallInvitation(
    link: PalCallInvitationLink,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    canContinue: () -> Boolean,
): JSONObject = currentApi.arkObject(
    signedIn.token,
    "/api/v1/call-invitations/open",
    "POST",
    JSONObject()
        .put("sessionId", link.sessionId)
        .put("inviterId", link.inviterId)
        .put("token", link.token),
)
