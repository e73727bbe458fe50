/*
 * Sends partial PATCH bodies for a conversation's state and profile and parses the changed
 * conversation from the reply; a null argument is left out of the body so the server keeps that
 * field.
 */
package drabenor.windows.state

import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.parseConversation
import drabenor.windows.model.PalConversation

/*
 * Conversation requests the controller makes that have no member of their own in
 * DrabeNorApiClient; they go through its arkObject bridge on the paths of model/ArkEndpointCatalog.
 */

private fun segment(value: String): String =
    java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

/** A reply that holds the changed conversation, either bare or under "conversation". */
private fun JSONObject.conversationReply(): PalConversation = parseConversation(optJSONObject("conversation") ?: this)

/**
 * Example: passing only archived = true sends {"archived":true}, leaving mute, favorite, pin and
 * unread as they are.
 */
internal suspend fun DrabeNorApiClient.updateConversationState(
    token: String,
    conversationId: String,
    muted: Boolean?,
    favorite: Boolean?,
    pinned: Boolean?,
    unread: Boolean?,
    archived: Boolean?,
): PalConversation {
    val body = JSONObject()
    muted?.let { body.put("muted", it) }
    favorite?.let { body.put("favorite", it) }
    pinned?.let { body.put("pinned", it) }
    unread?.let { body.put("unread", it) }
    archived?.let { body.put("archived", it) }
    // segment percent-encodes the id, so spaces or slashes in it stay inside one path segment.
    return arkObject(token, "/api/v1/conversations/${segment(conversationId)}/state", "PATCH", body).conversationReply()
}

/** Profile and settings of a group or channel; null fields stay as they are. */
internal suspend fun DrabeNorApiClient.updateConversationProfile(
    token: String,
    conversationId: String,
    title: String?,
    description: String?,
    commentsEnabled: Boolean?,
    linkedChatId: String?,
    accessMode: String?,
    joinPolicy: String?,
): PalConversation {
    val body = JSONObject()
    title?.let { body.put("title", it) }
    description?.let { body.put("description", it) }
    commentsEnabled?.let { body.put("commentsEnabled", it) }
    // Unlike the other fields, linkedChatId is always sent, null as JSON null, so every profile
    // update sets or clears the link; callers keep it by passing the current id.
    body.put("linkedChatId", linkedChatId ?: JSONObject.NULL)
    accessMode?.let { body.put("accessMode", it) }
    joinPolicy?.let { body.put("joinPolicy", it) }
    return arkObject(token, "/api/v1/conversations/${segment(conversationId)}/profile", "PATCH", body).conversationReply()
}
