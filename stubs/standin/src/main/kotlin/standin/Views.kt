// Stand-in (not part of the product): turns the stand-in server's records into the JSON the app's
// parsers read (data/JsonMappers.kt parseUser, parseConversation, parseMessage, parseAttachment).
package standin

import org.json.JSONArray
import org.json.JSONObject

const val PUBLIC_BASE = "https://api.example"

class Views(private val world: World, private val online: (String) -> Boolean) {

    fun user(user: JSONObject, viewerId: String? = null): JSONObject {
        val id = user.getString("id")
        val json = JSONObject()
            .put("id", id)
            .put("handle", user.optString("handle"))
            .put("displayName", user.optString("displayName"))
            .put("gender", user.optString("gender", "unspecified"))
            .put("online", online(id))
            .put("accountTier", "free")
            .put("lastSeenAt", user.optString("lastSeenAt"))
            .put("bio", user.optString("bio"))
            .put("allowNonContactCalls", user.optBoolean("allowNonContactCalls"))
            .put("allowContentCopy", user.optBoolean("allowContentCopy", true))
            .put("globalSearchVisible", user.optBoolean("globalSearchVisible", true))
            .put("externalMentions", user.optString("externalMentions", "everyone"))
            .put("role", "member")
            .put("phoneVerified", user.optString("phone").isNotBlank())
            .put("emailVerified", false)
            .put("showSubscriptions", user.optBoolean("showSubscriptions"))
            .put("profileLinks", user.optJSONObject("profileLinks") ?: JSONObject())
        user.optString("avatarAttachmentId").takeIf { it.isNotBlank() }?.let { world.attachment(it) }?.let {
            json.put("avatar", avatar(it))
        }
        if (viewerId == id) {
            json.put("birthDate", user.opt("birthDate") ?: JSONObject.NULL)
            user.optJSONObject("dating")?.let { json.put("dating", it) }
        }
        return json
    }

    fun avatar(attachment: JSONObject): JSONObject = JSONObject()
        .put("kind", "custom")
        .put("id", attachment.getString("id"))
        .put("downloadUrl", downloadUrl(attachment))
        .put("name", attachment.optString("name"))
        .put("mimeType", attachment.optString("mimeType"))
        .put("size", attachment.optLong("size"))
        .put("createdAt", attachment.optString("createdAt"))

    fun userById(id: String, viewerId: String?): JSONObject =
        world.userById(id)?.let { user(it, viewerId) }
            ?: JSONObject().put("id", id).put("handle", "").put("displayName", "Удалённый пользователь")

    fun downloadUrl(attachment: JSONObject) = "$PUBLIC_BASE/api/v1/attachments/${attachment.getString("id")}/content"

    fun attachment(attachment: JSONObject, spoiler: Boolean = false): JSONObject = JSONObject()
        .put("id", attachment.getString("id"))
        .put("name", attachment.optString("name"))
        .put("mimeType", attachment.optString("mimeType"))
        .put("size", attachment.optLong("size"))
        .put("sha256", attachment.optString("sha256"))
        .put("downloadUrl", downloadUrl(attachment))
        .put("previewUrl", if (attachment.optString("mimeType").startsWith("image/")) downloadUrl(attachment) else "")
        .put("presentation", attachment.optString("presentation", "standard"))
        .put("spoiler", spoiler)
        .put("moderationStatus", "approved")
        .put("available", true)

    fun message(message: JSONObject, viewerId: String): JSONObject {
        val conversationId = message.getString("conversationId")
        val conversation = world.conversation(conversationId)
        val senderId = message.optString("senderId")
        val mine = senderId == viewerId
        val sequence = message.optLong("sequence")
        val read = if (mine) {
            conversation?.obj("members")?.let { members ->
                members.keySet().any { it != viewerId && members.getJSONObject(it).optLong("lastReadSequence") >= sequence }
            } ?: false
        } else {
            (conversation?.let { world.memberOf(it, viewerId) }?.optLong("lastReadSequence") ?: 0) >= sequence
        }
        val spoilers = message.optJSONArray("spoilerAttachmentIds")?.stringList().orEmpty().toSet()
        val json = JSONObject()
            .put("id", message.getString("id"))
            .put("sequence", sequence)
            .put("conversationId", conversationId)
            .put("sender", userById(senderId, viewerId))
            .put("text", message.optString("text"))
            .put("createdAt", message.optString("createdAt"))
            .put("mine", mine)
            .put("read", read)
            .put("editedAt", message.opt("editedAt") ?: JSONObject.NULL)
            .put("attachments", JSONArray(message.optJSONArray("attachmentIds")?.stringList().orEmpty().mapNotNull { id ->
                world.attachment(id)?.let { attachment(it, id in spoilers) }
            }))
            .put("reactions", reactions(message, viewerId))
            .put("pinned", message.optBoolean("pinned"))
            .put("published", message.optBoolean("published", true))
            .put("entities", withLinks(message.optString("text"), message.optJSONArray("entities") ?: JSONArray()))
            .put("mediaLayout", message.optString("mediaLayout", "grid"))
            .put("threadPostId", message.opt("threadPostId") ?: JSONObject.NULL)
            .put("supplementToId", message.opt("supplementToId") ?: JSONObject.NULL)
            .put("scheduledAt", message.opt("scheduledAt") ?: JSONObject.NULL)
            .put("commentCount", if (message.text("threadPostId").isEmpty()) world.replyCount(message) else 0)
        if (mine) json.put("clientId", message.optString("clientId"))
        if (message.text("threadPostId").isEmpty() && world.replyCount(message) > 0) json.put("threadSummary", thread(message))
        message.optString("textBackgroundId").takeIf { it.isNotBlank() }?.let { id ->
            world.users.objects().firstOrNull { it.optJSONObject("messageBackground")?.optString("id") == id }
        }?.let(::background)?.let { json.put("textBackground", it) }
        message.optString("replyToId").takeIf { it.isNotBlank() }?.let { world.message(it) }?.let { reply ->
            json.put(
                "replyTo",
                JSONObject()
                    .put("id", reply.getString("id"))
                    .put("sender", userById(reply.optString("senderId"), viewerId))
                    .put("text", if (reply.optBoolean("deleted")) "Сообщение удалено" else reply.optString("text"))
                    .put("attachmentName", reply.optJSONArray("attachmentIds")?.stringList()?.firstOrNull()
                        ?.let { world.attachment(it)?.optString("name") } ?: JSONObject.NULL),
            )
        }
        message.optJSONObject("sourceQuote")?.let { quote ->
            val source = world.message(quote.optString("messageId"))
            val sourceConversation = source?.let { world.conversation(it.getString("conversationId")) }
            val sender = source?.let { world.userById(it.optString("senderId")) }
            json.put(
                "sourceQuote",
                JSONObject()
                    .put("messageId", quote.optString("messageId"))
                    .put("conversationId", source?.optString("conversationId").orEmpty())
                    .put("conversationTitle", sourceConversation?.let { title(it, viewerId) }.orEmpty())
                    .put("senderName", sender?.optString("displayName").orEmpty())
                    .put("senderId", sender?.optString("id").orEmpty())
                    .put("senderHandle", sender?.optString("handle") ?: JSONObject.NULL)
                    .put("text", quote.optString("text"))
                    .put("createdAt", source?.optString("createdAt").orEmpty())
                    .put("canOpen", sourceConversation?.let { world.memberOf(it, viewerId) } != null),
            )
        }
        message.optJSONObject("poll")?.let { json.put("poll", poll(it, senderId, viewerId)) }
        return json
    }

    /** Links in the text become "link" entities, as the server marks them: the app draws links from entities only. */
    private fun withLinks(text: String, entities: JSONArray): JSONArray {
        val result = JSONArray(entities.toString())
        Regex("""(https?://|www\.)[^\s]*[^\s.,!?;:)\]»"']""").findAll(text).forEach { link ->
            if (entities.objects().none { it.optString("type") == "link" && it.optInt("offset") <= link.range.last && it.optInt("offset") + it.optInt("length") > link.range.first }) {
                result.put(JSONObject().put("type", "link").put("offset", link.range.first).put("length", link.value.length).put("value", link.value))
            }
        }
        return result
    }

    /** The summary of a message's discussion as its root carries it (the thread itself answers the full one). */
    fun thread(root: JSONObject): JSONObject = JSONObject()
        .put("rootMessageId", root.getString("id"))
        .put("sourceConversationId", root.getString("conversationId"))
        .put("conversationId", root.getString("conversationId"))
        .put("replyCount", world.replyCount(root))

    /** The whole thread under [root] in [chat] with its [replies], as a thread answers it. */
    fun fullThread(chat: JSONObject, root: JSONObject, replies: List<JSONObject>, canReply: Boolean, canManage: Boolean): JSONObject = JSONObject()
        .put("rootMessageId", root.getString("id"))
        .put("sourceConversationId", chat.getString("id"))
        .put("conversationId", chat.getString("id"))
        .put("kind", "message")
        .put("visibility", "isolated")
        .put("status", "open")
        .put("replyCount", replies.size)
        .put("canReply", canReply)
        .put("canManage", canManage)
        .put("createdAt", root.optString("createdAt"))
        .put("updatedAt", replies.lastOrNull()?.optString("createdAt") ?: root.optString("createdAt"))

    /** The account's message background ([owner]'s one), as the app's parseMessageBackground reads it. */
    fun background(owner: JSONObject): JSONObject? = owner.optJSONObject("messageBackground")?.let { background ->
        world.attachment(background.getString("attachmentId"))?.let {
            JSONObject().put("id", background.getString("id")).put("name", background.optString("name")).put("mimeType", it.optString("mimeType"))
                .put("size", it.optLong("size")).put("sha256", it.optString("sha256")).put("downloadUrl", downloadUrl(it))
                .put("createdAt", background.optString("createdAt"))
        }
    }

    private fun reactions(message: JSONObject, viewerId: String): JSONArray {
        val reactions = message.optJSONObject("reactions") ?: return JSONArray()
        return JSONArray(reactions.keySet().mapNotNull { emoji ->
            val users = reactions.getJSONArray(emoji).stringList()
            if (users.isEmpty()) null
            else JSONObject().put("emoji", emoji).put("count", users.size).put("mine", viewerId in users)
        })
    }

    private fun poll(poll: JSONObject, authorId: String, viewerId: String): JSONObject {
        val options = poll.optJSONArray("options")?.objects().orEmpty()
        val total = options.sumOf { it.optJSONArray("voters")?.length() ?: 0 }
        return JSONObject()
            .put("question", poll.optString("question"))
            .put("totalVotes", total)
            .put("myOptionId", options.firstOrNull { viewerId in (it.optJSONArray("voters")?.stringList().orEmpty()) }?.optString("id") ?: JSONObject.NULL)
            .put("closed", poll.optBoolean("closed"))
            .put("closedAt", poll.opt("closedAt") ?: JSONObject.NULL)
            .put("publicVoters", poll.optBoolean("publicVoters"))
            .put("audienceScope", poll.optString("audienceScope", "all"))
            .put("canClose", authorId == viewerId && !poll.optBoolean("closed"))
            .put("options", JSONArray(options.mapIndexed { index, option ->
                JSONObject()
                    .put("id", option.optString("id"))
                    .put("text", option.optString("text"))
                    .put("voteCount", option.optJSONArray("voters")?.length() ?: 0)
                    .put("position", index)
            }))
    }

    fun title(conversation: JSONObject, viewerId: String): String =
        if (conversation.optString("kind") == "direct") {
            world.memberIds(conversation).firstOrNull { it != viewerId }?.let { world.userById(it) }
                ?.optString("displayName") ?: conversation.optString("title")
        } else conversation.optString("title")

    fun conversation(conversation: JSONObject, viewerId: String): JSONObject {
        val id = conversation.getString("id")
        val kind = conversation.optString("kind", "direct")
        val member = world.memberOf(conversation, viewerId) ?: JSONObject()
        val visible = world.visibleMessages(id)
        val lastRead = member.optLong("lastReadSequence")
        val memberIds = world.memberIds(conversation)
        val other = if (kind == "direct") memberIds.firstOrNull { it != viewerId } else null
        val blockedByPeer = memberIds.any { it != viewerId && world.memberOf(conversation, it)?.optBoolean("blocked") == true }
        val json = JSONObject()
            .put("id", id)
            .put("kind", kind)
            .put("title", title(conversation, viewerId))
            .put("description", conversation.optString("description"))
            .put("publicHandle", conversation.opt("publicHandle") ?: JSONObject.NULL)
            .put("memberCount", memberIds.size)
            .put("members", JSONArray(memberIds.map { userById(it, viewerId) }))
            .put("unread", visible.count { it.optLong("sequence") > lastRead && it.optString("senderId") != viewerId }
                .let { if (member.optBoolean("markedUnread")) maxOf(it, 1) else it })
            .put("addressedUnread", world.userById(viewerId)?.let { world.addressedUnread(conversation, it).size } ?: 0)
            .put("favorite", member.optBoolean("favorite"))
            .put("pinned", member.optBoolean("pinned"))
            .put("muted", member.optBoolean("muted"))
            .put("archived", member.optBoolean("archived"))
            // blocked is either side's block (what the app's composer and share targets read), as the app's mapping implies.
            .put("blocked", member.optBoolean("blocked") || blockedByPeer)
            .put("blockedByMe", member.optBoolean("blocked"))
            .put("blockedByPeer", blockedByPeer)
            .put("canPost", world.canPost(conversation, viewerId))
            .put("updatedAt", conversation.optString("updatedAt"))
            .put("role", if (world.memberOf(conversation, viewerId) == null) "guest" else member.optString("role", "member"))
            .put("canManage", world.canManage(conversation, viewerId))
            .put("adminPermissions", JSONArray(world.permissions(conversation, viewerId).sorted()))
            .put("adminAnonymous", member.optBoolean("anonymous"))
            .put("accessMode", conversation.optString("accessMode", if (conversation.has("publicHandle")) "public" else "private"))
            .put("joinPolicy", conversation.optString("joinPolicy", "open"))
            .put("commentsEnabled", conversation.optBoolean("commentsEnabled"))
            .put("autoDeletePeriod", conversation.optString("autoDeletePeriod", "off"))
            .put("lastReadSequence", lastRead)
            .put("messageCount", visible.size)
            .put("pinnedMessageCount", visible.count { it.optBoolean("pinned") })
            .put("slowModeSeconds", conversation.optInt("slowModeSeconds"))
        other?.let { json.put("otherUser", userById(it, viewerId)) }
        conversation.text("linkedChatId").takeIf { it.isNotEmpty() }?.let { world.conversation(it) }?.let { chat ->
            json.put("linkedChatId", chat.getString("id")).put("linkedChatTitle", chat.optString("title"))
                .put("linkedChatHandle", chat.opt("publicHandle") ?: JSONObject.NULL)
        }
        visible.lastOrNull()?.let { json.put("lastMessage", message(it, viewerId)) }
        visible.lastOrNull { it.optBoolean("pinned") }?.let { json.put("pinnedMessage", message(it, viewerId)) }
            ?: json.put("pinnedMessage", JSONObject.NULL)
        return json
    }
}
