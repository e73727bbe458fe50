// Stand-in (not part of the product): the bot directory, a bot's details and chat, the AI data
// consent and the bot's menu (bot-flow).
//
// Bots are registered on the real service; here the project owner declares them in bots.json of
// the state folder: {"bots":[{"handle","displayName","description","priceMinor","periodDays",
// "subscribers":[handles],"ai":{"provider","model","revision","dataNotice"},"screens":[{"id",
// "title","subtitle","values":{},"input":{"placeholder","maxLength"},"buttons":[{"id","title",
// "next","reply"}]}]}]}. Each bot gets an account of its own that nobody signs in with.
//
// Subscriptions are paid and not sold here: a bot answers unsubscribed and its chat stays closed.
// Only a test's own bots.json lists "subscribers", to try the chat behind that check. A bot with "ai" opens its chat only after the person accepted the notice's revision; the
// consent can be revoked. The menu starts at the first screen; a button leads to its "next" screen
// (else the same one), the typed text goes to the chat as the person's message and a button's
// "reply" as the bot's.
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

private const val BOTS_PAGE = 20

fun botRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    val declared = File(server.state.root, "bots.json")
    fun bots() = world.root("bots")
    fun consents() = world.root("botConsents")

    /** The bots of bots.json, each with its account (made the first time it is seen). */
    fun syncBots() {
        val list = runCatching { JSONObject(declared.readText()) }.getOrNull()?.optJSONArray("bots")?.objects() ?: return
        list.forEach { bot ->
            val handle = bot.text("handle").trim().removePrefix("@")
            val name = bot.text("displayName").ifBlank { handle }
            // A handle that a person already holds is not taken over.
            val id = bots().objects().firstOrNull { it.optString("handle").equals(handle, true) }?.getString("id")
                ?: if (world.userByHandle(handle) != null) return@forEach
                else world.createUser(handle, name, randomToken(), "", "", false).getString("id")
            val entry = JSONObject(bot.toString()).put("id", id).put("handle", handle)
            if (bots().optJSONObject(id)?.similar(entry) == true) return@forEach
            world.userById(id)?.put("displayName", name)
            bots().put(id, entry)
            world.changed()
        }
    }

    fun subscribed(bot: JSONObject, viewer: JSONObject) =
        bot.arr("subscribers").stringList().any { it.trim().removePrefix("@").equals(viewer.optString("handle"), true) }

    fun accepted(bot: JSONObject, viewerId: String) =
        consents().optJSONObject(bot.getString("id"))?.optString(viewerId) == bot.optJSONObject("ai")?.text("revision")

    fun botView(bot: JSONObject, viewer: JSONObject): JSONObject {
        val viewerId = viewer.getString("id")
        val view = JSONObject()
            .put("id", bot.getString("id"))
            .put("user", server.views.userById(bot.getString("id"), viewerId))
            .put("description", bot.text("description"))
            .put("priceMinor", bot.opt("priceMinor") ?: JSONObject.NULL)
            .put("periodDays", bot.opt("periodDays") ?: JSONObject.NULL)
            .put("subscribed", subscribed(bot, viewer))
            .put("expiresAt", JSONObject.NULL)
        bot.optJSONObject("ai")?.let { ai ->
            view.put("ai", JSONObject().put("provider", ai.text("provider")).put("model", ai.text("model"))
                .put("revision", ai.text("revision")).put("dataNotice", ai.text("dataNotice"))
                .put("accepted", accepted(bot, viewerId)).put("available", true))
        }
        return view
    }

    fun Request.bot(): JSONObject {
        syncBots()
        return bots().optJSONObject(path("botId")) ?: notFound("Бот не найден")
    }

    api(server, Get, "/api/v1/bots") {
        val q = query("q").orEmpty().trim().removePrefix("@").lowercase()
        val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        synchronized(world) {
            syncBots()
            val found = bots().objects().filter { bot -> listOf("handle", "displayName", "description").any { bot.text(it).lowercase().contains(q) } }
                .sortedBy { it.optString("handle") }
            val page = found.drop(offset).take(BOTS_PAGE)
            JSONObject().put("items", JSONArray(page.map { botView(it, user) }))
                .put("hasMore", offset + page.size < found.size).put("nextOffset", offset + page.size)
        }
    }

    api(server, Get, "/api/v1/bots/{botId}") { synchronized(world) { botView(bot(), user) } }

    api(server, Delete, "/api/v1/bots/{botId}/consent") {
        synchronized(world) {
            consents().optJSONObject(bot().getString("id"))?.remove(userId)
            world.changed()
            JSONObject().put("ok", true)
        }
    }

    // The chat opens for a subscriber; an AI bot records the consent to the revision sent.
    api(server, Post, "/api/v1/bots/{botId}/conversation") {
        synchronized(world) {
            val bot = bot()
            if (!subscribed(bot, user)) forbidden("Чат с ботом открывается по подписке")
            bot.optJSONObject("ai")?.takeIf { !accepted(bot, userId) }?.let { ai ->
                if (body.text("revision") != ai.text("revision")) throw ApiError(409, "Примите условия обработки данных ботом", "bot_consent_required")
                consents().obj(bot.getString("id")).put(userId, ai.text("revision"))
                world.changed()
            }
            val chat = world.directBetween(userId, bot.getString("id")) ?: world.createConversation("direct", "", userId, listOf(bot.getString("id")))
            server.views.conversation(chat, userId)
        }
    }

    // ---- the bot's menu in its chat --------------------------------------------------------

    fun Request.botChat(): Pair<JSONObject, JSONObject> {
        val chat = world.requireMember(path("conversationId"), userId)
        syncBots()
        val bot = world.memberIds(chat).firstNotNullOfOrNull { bots().optJSONObject(it) }?.takeIf { chat.optString("kind") == "direct" }
            ?: notFound("У этого чата нет меню бота")
        if (!subscribed(bot, user)) forbidden("Меню бота доступно по подписке")
        if (bot.has("ai") && !accepted(bot, userId)) forbidden("Согласие на обработку данных ботом отозвано")
        return bot to chat
    }

    /** The screen [id] of the bot, else its first one. */
    fun screen(bot: JSONObject, id: String): JSONObject? =
        bot.arr("screens").objects().let { screens -> screens.firstOrNull { it.text("id") == id } ?: screens.firstOrNull() }

    fun screenView(screen: JSONObject) = JSONObject()
        .put("id", screen.text("id")).put("title", screen.text("title")).put("subtitle", screen.text("subtitle"))
        .put("values", screen.optJSONObject("values") ?: JSONObject())
        .put("buttons", JSONArray(screen.arr("buttons").objects().map { JSONObject().put("id", it.text("id")).put("title", it.text("title")) }))
        .apply { screen.optJSONObject("input")?.let { put("input", JSONObject().put("placeholder", it.text("placeholder")).put("maxLength", it.optInt("maxLength", 500))) } }

    fun flows() = world.root("botFlows")

    api(server, Get, "/api/v1/conversations/{conversationId}/bot-flow") {
        synchronized(world) {
            val (bot, chat) = botChat()
            JSONObject().put("screen", screen(bot, flows().optString(chat.getString("id")))?.let(::screenView) ?: JSONObject.NULL)
        }
    }

    api(server, Post, "/api/v1/conversations/{conversationId}/bot-flow") {
        val (reply, sent) = synchronized(world) {
            val (bot, chat) = botChat()
            val screen = screen(bot, body.text("screenId"))?.takeIf { it.text("id") == body.text("screenId") }
                ?: throw ApiError(409, "Меню бота изменилось. Вернитесь к началу.", "bot_screen_changed")
            val button = screen.arr("buttons").objects().firstOrNull { it.text("id") == body.text("actionId") } ?: badRequest("Нет такого действия", "invalid_action")
            val text = body.text("text").trim()
            if (text.length > (screen.optJSONObject("input")?.optInt("maxLength", 500) ?: 0)) badRequest("Этот экран не принимает такой текст", "invalid_text")
            val sent = listOfNotNull(
                text.takeIf { it.isNotEmpty() }?.let { world.appendMessage(chat, userId, JSONObject().put("text", it).put("clientId", body.text("clientId").ifEmpty { newId() })) },
                button.text("reply").takeIf { it.isNotEmpty() }?.let { world.appendMessage(chat, bot.getString("id"), JSONObject().put("text", it).put("clientId", newId())) },
            ).map { it.getString("id") }
            val next = screen(bot, button.text("next").ifEmpty { screen.text("id") }) ?: screen
            flows().put(chat.getString("id"), next.text("id"))
            world.changed()
            JSONObject().put("screen", screenView(next)).put("messageSent", sent.isNotEmpty()) to (chat.getString("id") to sent)
        }
        val (chatId, messageIds) = sent
        messageIds.forEach { messageId ->
            server.live.publishEach(synchronized(world) { world.memberIds(world.conversation(chatId)!!) }) { memberId ->
                JSONObject().put("type", "message.new").put("conversationId", chatId)
                    .put("message", server.views.message(world.message(messageId)!!, memberId))
                    .put("conversation", server.views.conversation(world.conversation(chatId)!!, memberId))
            }
        }
        reply
    }
}
