/*
 * Posts a read position and returns the sequence from the reply, or the sequence sent when the
 * reply has none.
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient

/*
 * The read-position request the controller makes, which has no member of its own in
 * DrabeNorApiClient; it goes through the client's arkObject bridge on the path of
 * model/ArkEndpointCatalog.
 */

/** Returns the read position the server confirmed. */
internal suspend fun DrabeNorApiClient.markRead(token: String, conversationId: String, sequence: Long): Long =
    arkObject(token, "/api/v1/conversations/${pathSegment(conversationId)}/read", "POST", JSONObject().put("sequence", sequence))
        .optLong("sequence", sequence)

/**
 * Form encoding turns spaces into "+", so they become %20 for a path: "a b" gives "a%20b".
 */
private fun pathSegment(value: String): String =
    java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
