package drabenor.windows.state

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.parseConversation
import drabenor.windows.data.parseMessage
import drabenor.windows.data.parseUser
import drabenor.windows.data.textEntitiesJson
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.PalUser

/*
 * Conversation and message requests the controller makes that have no member of their own in
 * DrabeNorApiClient; they go through its arkObject bridge on the paths of model/ArkEndpointCatalog.
 */

private fun segment(value: String): String =
    java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

private fun messagePath(message: PalMessage): String =
    "/api/v1/conversations/${segment(message.conversationId)}/messages/${segment(message.id)}"

/** A reply that holds the changed conversation, either bare or under "conversation". */
private fun JSONObject.conversationReply(): PalConversation = parseConversation(optJSONObject("conversation") ?: this)

/** A reply that holds the changed message, or null for an empty reply. */
private fun JSONObject.messageReply(): PalMessage? =
    (optJSONObject("message") ?: takeIf { has("id") })?.let(::parseMessage)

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
    return arkObject(token, "/api/v1/conversations/${segment(conversationId)}/state", "PATCH", body).conversationReply()
}

internal suspend fun DrabeNorApiClient.renameConversation(token: String, conversationId: String, title: String): PalConversation =
    arkObject(token, "/api/v1/conversations/${segment(conversationId)}/title", "PUT", JSONObject().put("title", title)).conversationReply()

internal suspend fun DrabeNorApiClient.setConversationBlocked(token: String, conversationId: String, blocked: Boolean): PalConversation =
    arkObject(token, "/api/v1/conversations/${segment(conversationId)}/block", if (blocked) "POST" else "DELETE", JSONObject())
        .conversationReply()

internal suspend fun DrabeNorApiClient.clearConversationHistory(token: String, conversationId: String) {
    arkObject(token, "/api/v1/conversations/${segment(conversationId)}/history", "DELETE", JSONObject())
}

internal suspend fun DrabeNorApiClient.deleteConversation(token: String, conversationId: String) {
    arkObject(token, "/api/v1/conversations/${segment(conversationId)}", "DELETE", JSONObject())
}

internal suspend fun DrabeNorApiClient.updateConversationAutoDelete(token: String, conversationId: String, period: String): PalConversation =
    arkObject(token, "/api/v1/conversations/${segment(conversationId)}/auto-delete", "PUT", JSONObject().put("period", period))
        .conversationReply()

internal suspend fun DrabeNorApiClient.createConversation(
    token: String,
    kind: String,
    title: String,
    description: String,
    memberIds: List<String>,
    handle: String,
): PalConversation = arkObject(
    token, "/api/v1/conversations", "POST",
    JSONObject()
        .put("kind", kind)
        .put("title", title)
        .put("description", description)
        .put("memberIds", JSONArray(memberIds))
        .put("publicHandle", handle.ifBlank { JSONObject.NULL }),
).conversationReply()

internal suspend fun DrabeNorApiClient.addConversationMembers(token: String, conversationId: String, userIds: List<String>): PalConversation =
    arkObject(token, "/api/v1/conversations/${segment(conversationId)}/members", "POST", JSONObject().put("userIds", JSONArray(userIds)))
        .conversationReply()

internal suspend fun DrabeNorApiClient.acceptInvitation(token: String, invitation: PalConversationInvitation): PalConversation =
    arkObject(
        token, "/api/v1/conversation-invitations/join", "POST",
        JSONObject().put("conversationId", invitation.conversationId).put("token", invitation.token),
    ).conversationReply()

internal suspend fun DrabeNorApiClient.report(token: String, targetType: String, targetId: String, reason: String, details: String) {
    arkObject(
        token, "/api/v1/reports", "POST",
        JSONObject().put("targetType", targetType).put("targetId", targetId).put("reason", reason).put("details", details),
    )
}

internal suspend fun DrabeNorApiClient.editMessage(
    token: String,
    message: PalMessage,
    text: String,
    entities: List<PalTextEntity>,
    attachmentIds: List<String>,
    spoilerAttachmentIds: List<String>,
    mediaLayout: String,
    textBackgroundId: String?,
): PalMessage? = arkObject(
    token, messagePath(message), "PATCH",
    JSONObject()
        .put("text", text)
        .put("entities", textEntitiesJson(entities))
        .put("attachmentIds", JSONArray(attachmentIds))
        .put("spoilerAttachmentIds", JSONArray(spoilerAttachmentIds))
        .put("mediaLayout", mediaLayout)
        .put("textBackgroundId", textBackgroundId ?: JSONObject.NULL),
).messageReply()

internal suspend fun DrabeNorApiClient.bulkDeleteMessages(token: String, conversationId: String, messageIds: List<String>) {
    arkObject(
        token, "/api/v1/conversations/${segment(conversationId)}/messages/bulk-delete", "POST",
        JSONObject().put("messageIds", JSONArray(messageIds)),
    )
}

internal suspend fun DrabeNorApiClient.setMessagePinned(token: String, message: PalMessage, pinned: Boolean): PalMessage? =
    arkObject(token, "${messagePath(message)}/pin", if (pinned) "POST" else "DELETE", JSONObject()).messageReply()

internal suspend fun DrabeNorApiClient.toggleReaction(token: String, message: PalMessage, emoji: String): PalMessage? {
    val mine = message.reactions.any { it.mine && reactionKey(it.emoji, it.customEmoji?.id) == emoji }
    return arkObject(token, "${messagePath(message)}/reaction", if (mine) "DELETE" else "POST", JSONObject().put("emoji", emoji))
        .messageReply()
}

/** Custom emojis are addressed as "custom:<id>", plain ones by their text. */
private fun reactionKey(emoji: String, customId: String?): String = customId?.let { "custom:$it" } ?: emoji

internal suspend fun DrabeNorApiClient.reactionUsers(token: String, message: PalMessage): List<Pair<String, PalUser>> {
    val reply = arkObject(token, "${messagePath(message)}/reaction-users")
    val items = reply.optJSONArray("items") ?: reply.optJSONArray("users") ?: JSONArray()
    return (0 until items.length()).mapNotNull(items::optJSONObject).mapNotNull { item ->
        val user = item.optJSONObject("user")?.let(::parseUser) ?: return@mapNotNull null
        item.optString("emoji") to user
    }
}

internal suspend fun DrabeNorApiClient.votePoll(token: String, message: PalMessage, optionId: String): PalMessage? =
    arkObject(token, "${messagePath(message)}/poll/vote", "POST", JSONObject().put("optionId", optionId))
        .messageReply()

internal suspend fun DrabeNorApiClient.closePoll(token: String, message: PalMessage): PalMessage? =
    arkObject(token, "${messagePath(message)}/poll/close", "POST", JSONObject()).messageReply()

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
    body.put("linkedChatId", linkedChatId ?: JSONObject.NULL)
    accessMode?.let { body.put("accessMode", it) }
    joinPolicy?.let { body.put("joinPolicy", it) }
    return arkObject(token, "/api/v1/conversations/${segment(conversationId)}/profile", "PATCH", body).conversationReply()
}
