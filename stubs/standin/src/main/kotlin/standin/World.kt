// Stand-in (not part of the product): the stand-in server's world (accounts, sessions,
// conversations, messages, attachments, phone confirmations), kept in world.json of the state
// folder so it survives restarts. All access happens under the world's lock.
package standin

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val status: Int, message: String, val code: String, val retryAfter: Int? = null) : Exception(message)

fun notFound(what: String = "Не найдено"): Nothing = throw ApiError(404, what, "not_found")
fun forbidden(what: String = "Недостаточно прав"): Nothing = throw ApiError(403, what, "forbidden")
fun badRequest(what: String, code: String = "invalid_request"): Nothing = throw ApiError(400, what, code)

fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()
fun newId(): String = UUID.randomUUID().toString()
fun randomToken(bytes: Int = 32): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(SecureRandom()::nextBytes))

/** The string under [name]; empty for a missing key or JSON null (optString would give "null"). */
fun JSONObject.text(name: String): String = if (isNull(name)) "" else optString(name)
fun JSONObject.obj(name: String): JSONObject = optJSONObject(name) ?: JSONObject().also { put(name, it) }
fun JSONObject.arr(name: String): JSONArray = optJSONArray(name) ?: JSONArray().also { put(name, it) }
fun JSONObject.objects(): List<JSONObject> = keySet().mapNotNull { optJSONObject(it) }
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.stringList(): List<String> = (0 until length()).mapNotNull { optString(it).takeIf(String::isNotBlank) }

class World(private val state: StateDir) {
    private val root: JSONObject = runCatching { JSONObject(state.world.readText()) }.getOrElse { JSONObject() }
    val users get() = root.obj("users")
    val sessions get() = root.obj("sessions")
    val conversations get() = root.obj("conversations")
    val messages get() = root.obj("messages")
    val attachments get() = root.obj("attachments")
    val verifications get() = root.obj("verifications")
    fun root(name: String): JSONObject = root.obj(name)
    private val messageIndex = HashMap<String, String>()
    private val saver = Executors.newSingleThreadScheduledExecutor { Thread(it, "standin-save").apply { isDaemon = true } }
    @Volatile private var dirty = false

    init {
        messages.keySet().forEach { conversationId ->
            messages.getJSONArray(conversationId).objects().forEach { messageIndex[it.getString("id")] = conversationId }
        }
        saver.scheduleWithFixedDelay({ if (dirty) save() }, 500, 500, TimeUnit.MILLISECONDS)
        Runtime.getRuntime().addShutdownHook(Thread { save() })
    }

    fun changed() { dirty = true }

    fun save() = synchronized(this) {
        dirty = false
        writeAtomically(state.world, root.toString())
    }

    fun nextCursor(): Long = (root.optLong("changeCursor") + 1).also { root.put("changeCursor", it) }

    // ---- accounts -------------------------------------------------------------------------

    fun userById(id: String): JSONObject? = users.optJSONObject(id)
    fun userByHandle(handle: String): JSONObject? {
        val wanted = handle.trim().removePrefix("@").lowercase()
        return users.objects().firstOrNull { it.optString("handle").lowercase() == wanted }
    }
    fun userByLogin(login: String): JSONObject? {
        val text = login.trim()
        val phone = normalizePhone(text)
        return userByHandle(text) ?: users.objects().firstOrNull { phone.isNotEmpty() && it.optString("phone") == phone }
    }

    fun createUser(handle: String, name: String, password: String, gender: String, phone: String, discoverable: Boolean): JSONObject {
        val clean = handle.trim().removePrefix("@")
        if (!Regex("[A-Za-z0-9_.]{3,32}").matches(clean)) badRequest("Недопустимое имя пользователя", "invalid_handle")
        if (userByHandle(clean) != null) throw ApiError(409, "Это имя пользователя уже занято", "handle_taken")
        if (password.length < 8) badRequest("Пароль должен быть не короче 8 символов", "weak_password")
        if (name.isBlank()) badRequest("Укажите имя", "invalid_name")
        val salt = randomToken(16)
        val user = JSONObject()
            .put("id", newId())
            .put("handle", clean)
            .put("displayName", name.trim())
            .put("gender", gender.ifBlank { "unspecified" })
            .put("phone", phone)
            .put("salt", salt)
            .put("passwordHash", hashPassword(password, salt))
            .put("createdAt", now())
            .put("lastSeenAt", now())
            .put("bio", "")
            .put("globalSearchVisible", discoverable)
            .put("allowContentCopy", true)
            .put("allowNonContactCalls", false)
            .put("externalMentions", "everyone")
        users.put(user.getString("id"), user)
        changed()
        return user
    }

    fun checkPassword(user: JSONObject, password: String): Boolean =
        java.security.MessageDigest.isEqual(
            hashPassword(password, user.getString("salt")).toByteArray(),
            user.getString("passwordHash").toByteArray(),
        )

    fun setPassword(user: JSONObject, password: String) {
        val salt = randomToken(16)
        user.put("salt", salt).put("passwordHash", hashPassword(password, salt))
        changed()
    }

    fun openSession(user: JSONObject, installationId: String, publicKey: String): String {
        val token = randomToken()
        sessions.put(
            token,
            JSONObject()
                .put("id", newId())
                .put("userId", user.getString("id"))
                .put("installationId", installationId)
                .put("publicKey", publicKey)
                .put("createdAt", now())
                .put("lastActiveAt", now()),
        )
        changed()
        return token
    }

    fun userByToken(token: String): JSONObject? =
        sessions.optJSONObject(token)?.let { userById(it.getString("userId")) }

    // ---- conversations --------------------------------------------------------------------

    fun conversation(id: String): JSONObject? = conversations.optJSONObject(id)

    fun memberOf(conversation: JSONObject, userId: String): JSONObject? =
        conversation.obj("members").optJSONObject(userId)

    fun requireMember(conversationId: String, userId: String): JSONObject {
        val conversation = conversation(conversationId) ?: notFound("Диалог не найден")
        memberOf(conversation, userId) ?: notFound("Диалог не найден")
        return conversation
    }

    fun memberIds(conversation: JSONObject): List<String> = conversation.obj("members").keySet().toList()

    fun conversationsOf(userId: String): List<JSONObject> =
        conversations.objects().filter { memberOf(it, userId) != null }

    fun createConversation(kind: String, title: String, ownerId: String, memberIds: Collection<String>, extra: JSONObject = JSONObject()): JSONObject {
        val id = newId()
        val conversation = JSONObject()
            .put("id", id)
            .put("kind", kind)
            .put("title", title)
            .put("description", extra.text("description"))
            .put("ownerId", ownerId)
            .put("createdAt", now())
            .put("updatedAt", now())
            .put("lastSequence", 0)
            .put("members", JSONObject())
        extra.text("publicHandle").ifBlank { extra.text("handle") }.trim().removePrefix("@").takeIf { it.isNotBlank() }?.let {
            if (conversations.objects().any { c -> c.optString("publicHandle").equals(it, true) }) {
                throw ApiError(409, "Этот адрес уже занят", "handle_taken")
            }
            conversation.put("publicHandle", it)
        }
        extra.optString("system").takeIf { it.isNotBlank() }?.let { conversation.put("system", it) }
        addMember(conversation, ownerId, if (kind == "direct") "member" else "owner")
        memberIds.filter { it != ownerId }.forEach { addMember(conversation, it, "member") }
        conversations.put(id, conversation)
        messages.put(id, JSONArray())
        changed()
        return conversation
    }

    fun addMember(conversation: JSONObject, userId: String, role: String = "member") {
        if (userById(userId) == null) notFound("Пользователь не найден")
        val members = conversation.obj("members")
        if (members.has(userId)) return
        members.put(
            userId,
            JSONObject()
                .put("role", role)
                .put("joinedAt", now())
                .put("lastReadSequence", conversation.optLong("lastSequence")),
        )
        changed()
    }

    fun directBetween(a: String, b: String): JSONObject? = conversations.objects().firstOrNull {
        it.optString("kind") == "direct" && memberIds(it).toSet() == setOf(a, b)
    }

    fun favoritesOf(userId: String): JSONObject =
        conversations.objects().firstOrNull { it.optString("system") == "favorites" && it.optString("ownerId") == userId }
            ?: createConversation("favorites", "Избранное", userId, emptyList(), JSONObject().put("system", "favorites"))

    fun canPost(conversation: JSONObject, userId: String): Boolean {
        val member = memberOf(conversation, userId) ?: return false
        return conversation.optString("kind") != "channel" || member.optString("role") in setOf("owner", "admin")
    }

    /** Rights of a member: the owner has them all, others what was granted to them. */
    fun permissions(conversation: JSONObject, userId: String): Set<String> {
        val member = memberOf(conversation, userId) ?: return emptySet()
        return if (member.optString("role") == "owner") ADMIN_RIGHTS
        else member.optJSONArray("permissions")?.stringList().orEmpty().toSet()
    }

    fun canManage(conversation: JSONObject, userId: String): Boolean =
        memberOf(conversation, userId)?.optString("role") in setOf("owner", "admin")

    // ---- messages -------------------------------------------------------------------------

    fun messageList(conversationId: String): JSONArray = messages.optJSONArray(conversationId) ?: JSONArray().also { messages.put(conversationId, it) }

    /** Messages of the conversation itself; replies in a message's thread (threadPostId) only with [thread]. */
    /** Scheduled messages not yet published are seen by their sender ([viewerId]) only. */
    fun visibleMessages(conversationId: String, thread: String? = null, viewerId: String? = null): List<JSONObject> =
        messageList(conversationId).objects().filter {
            !it.optBoolean("deleted") && it.text("threadPostId") == thread.orEmpty() &&
                (it.optBoolean("published", true) || it.optString("senderId") == viewerId)
        }

    /** Publishes scheduled messages whose time has come: they get the next sequence number now. */
    fun publishDue(): List<JSONObject> {
        val due = messages.keySet().flatMap { messageList(it).objects() }.filter {
            !it.optBoolean("published", true) && !it.optBoolean("deleted") &&
                runCatching { !Instant.parse(it.getString("scheduledAt")).isAfter(Instant.now()) }.getOrDefault(true)
        }
        due.forEach { message ->
            val conversation = conversation(message.getString("conversationId")) ?: return@forEach
            val sequence = conversation.optLong("lastSequence") + 1
            conversation.put("lastSequence", sequence).put("updatedAt", now())
            message.put("published", true).put("sequence", sequence).put("cursor", nextCursor())
            memberOf(conversation, message.getString("senderId"))?.put("lastReadSequence", sequence)
        }
        if (due.isNotEmpty()) changed()
        return due
    }

    /** Replies to a message: in its own conversation, or for a channel post in the channel's linked chat. */
    fun replyCount(message: JSONObject): Int {
        val conversationId = message.getString("conversationId")
        val linked = conversation(conversationId)?.text("linkedChatId").orEmpty()
        return visibleMessages(conversationId, message.getString("id")).size +
            (if (linked.isNotEmpty()) visibleMessages(linked, message.getString("id")).size else 0)
    }

    fun message(id: String): JSONObject? =
        messageIndex[id]?.let { conversationId -> messageList(conversationId).objects().firstOrNull { it.optString("id") == id } }

    fun requireMessage(conversationId: String, messageId: String): JSONObject =
        message(messageId)?.takeIf { it.optString("conversationId") == conversationId && !it.optBoolean("deleted") }
            ?: notFound("Сообщение не найдено")

    fun messageByClientId(conversationId: String, senderId: String, clientId: String): JSONObject? =
        messageList(conversationId).objects().firstOrNull {
            it.optString("clientId") == clientId && it.optString("senderId") == senderId
        }

    fun appendMessage(conversation: JSONObject, senderId: String, fields: JSONObject): JSONObject {
        val sequence = conversation.optLong("lastSequence") + 1
        conversation.put("lastSequence", sequence).put("updatedAt", now())
        val message = fields
            .put("id", newId())
            .put("sequence", sequence)
            .put("conversationId", conversation.getString("id"))
            .put("senderId", senderId)
            .put("createdAt", now())
            .put("cursor", nextCursor())
        messageList(conversation.getString("id")).put(message)
        messageIndex[message.getString("id")] = conversation.getString("id")
        // The sender has read everything up to their own message (a reply in a thread reads nothing).
        if (message.text("threadPostId").isEmpty()) memberOf(conversation, senderId)?.put("lastReadSequence", sequence)
        changed()
        return message
    }

    /** One entry of a space's action log ("Недавние действия"), newest last. */
    fun logAction(conversation: JSONObject, actorId: String, category: String, title: String, vararg details: JSONObject) {
        conversation.arr("actions").put(JSONObject().put("id", newId()).put("createdAt", now()).put("category", category)
            .put("title", title).put("actorId", actorId).put("details", JSONArray(details.toList())))
    }

    // ---- attachments ----------------------------------------------------------------------

    fun attachment(id: String): JSONObject? = attachments.optJSONObject(id)
    fun attachmentByUploadId(ownerId: String, uploadId: String): JSONObject? =
        attachments.objects().firstOrNull { it.optString("uploadId") == uploadId && it.optString("ownerId") == ownerId }

    /**
     * A user may read an attachment they uploaded, one posted in a conversation they belong to, or
     * one of a squad's material: its owner and members are shown its drafts (blogs/me?squad_id=).
     */
    fun canRead(attachment: JSONObject, userId: String): Boolean {
        if (attachment.optString("ownerId") == userId) return true
        if (attachment.optBoolean("public")) return true
        if (attachment.optJSONArray("conversationIds")?.stringList().orEmpty().any { id -> conversation(id)?.let { memberOf(it, userId) } != null }) return true
        val squads = squadsOf(userId).map { it.getString("id") }
        return root("blogMaterials").objects().any { it.optString("blogId") in squads && it.optJSONArray("attachments")?.objects().orEmpty().any { ref -> ref.optString("id") == attachment.optString("id") } }
    }

    // ---- squads (blogs made in squadMode): the owner and the members who joined ----------------

    fun squadMemberIds(squad: JSONObject): List<String> = listOf(squad.getString("ownerId")) + squad.arr("squadMemberIds").stringList()
    fun squadsOf(userId: String): List<JSONObject> = root("blogs").objects().filter { it.optBoolean("isSquad") && userId in squadMemberIds(it) }

    companion object {
        val ADMIN_RIGHTS = setOf(
            "edit_profile", "post_messages", "delete_messages", "ban_members", "invite_members", "pin_messages",
            "manage_auto_delete", "manage_members", "manage_streams", "manage_admins", "manage_topics",
        )

        fun hashPassword(password: String, salt: String): String {
            val spec = PBEKeySpec(password.toCharArray(), salt.toByteArray(), 60_000, 256)
            val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return Base64.getEncoder().encodeToString(bytes)
        }

        fun normalizePhone(value: String): String {
            val digits = value.filter(Char::isDigit)
            if (digits.length < 10) return ""
            return "+" + if (digits.length == 11 && digits.startsWith("8")) "7" + digits.drop(1) else digits
        }
    }
}
