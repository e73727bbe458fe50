/*
 * Joins a live squad call: it rejects a different active call, fetches the session and a join
 * grant, rechecks the profile and manager, then connects.
 */
package drabenor.windows.state

import java.util.UUID

import org.json.JSONObject

import drabenor.windows.calls.DesktopCallManager
import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.model.PalSession

internal suspend fun DesktopController.joinSquadPal(
    manager: DesktopCallManager,
    materialId: String,
    sessionId: String,
    signedIn: PalSession,
    currentApi: DrabeNorApiClient,
    current: () -> Boolean,
    stillOpen: () -> Boolean,
): Boolean {
    // An active call for this same material id passes, so rejoining it does not throw.
    check(manager.snapshot().state == null || manager.snapshot().state?.squadPalMaterialId == materialId) { "Сначала завершите текущий звонок" }
    val room = currentApi.arkObject(signedIn.token, "/api/v1/live-sessions/$sessionId")
    // A fresh random requestId tags each join request.
    val grant = currentApi.arkObject(
        signedIn.token,
        path = "/api/v1/live-sessions/$sessionId/join",
        method = "POST",
        body = JSONObject().put("requestId", "pal-join:${UUID.randomUUID()}"),
    )
    // Both requests suspend, so the profile may have changed meanwhile.
    check(current() && callManager === manager) { "Профиль изменился" }
    manager.connectSquadPal(room, grant, signedIn.user, materialId, stillOpen)
    return true
}
