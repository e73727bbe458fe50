package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient

/*
 * The moderation-event request the controller makes, which has no member of its own in
 * DrabeNorApiClient; it goes through its arkObject bridge on the path of model/ArkEndpointCatalog.
 */

/** Sends the client's state carrying its events (DesktopAntiSpam.clientState(events)). */
internal suspend fun DrabeNorApiClient.reportModerationEvents(token: String, state: JSONObject) {
    arkObject(token, "/api/v1/moderation/client/events", "POST", state)
}
