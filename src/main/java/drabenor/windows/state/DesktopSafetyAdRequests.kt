/*
 * Wraps the moderation-event and ad requests around arkObject, percent-encoding every id into one
 * path or query segment; only nextAd reads the reply, turning its optional "ad" object into a
 * creative.
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.parseAdCreative
import drabenor.windows.model.PalAdCreative

/*
 * The moderation-event and sponsored-card requests the controller makes, which have no member of
 * their own in DrabeNorApiClient; they go through its arkObject bridge on the paths of
 * model/ArkEndpointCatalog.
 */

private fun segment(value: String): String =
    java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

/** Sends the client's state carrying its events (DesktopAntiSpam.clientState(events)). */
internal suspend fun DrabeNorApiClient.reportModerationEvents(token: String, state: JSONObject) {
    // The reply body is not read; anything arkObject throws reaches the caller.
    arkObject(token, "/api/v1/moderation/client/events", "POST", state)
}

/** The sponsored card for [conversationId]; null when the ad service has none. */
internal suspend fun DrabeNorApiClient.nextAd(token: String, conversationId: String): PalAdCreative? =
    arkObject(token, "/api/v1/ads/next?conversationId=${segment(conversationId)}").optJSONObject("ad")?.let(::parseAdCreative)

/** Reports [type] ("impression" or "click") of [ad] shown in [conversationId]. */
internal suspend fun DrabeNorApiClient.adEvent(token: String, ad: PalAdCreative, type: String, conversationId: String) {
    // Events for the same ad from different chats differ only by the conversationId in the body.
    arkObject(
        token,
        "/api/v1/ads/${segment(ad.id)}/events",
        "POST",
        JSONObject().put("type", type).put("campaignId", ad.campaignId).put("conversationId", conversationId),
    )
}
