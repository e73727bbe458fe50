// Stand-in (not part of the product): the client moderation service (it signs nothing, so it gives
// no policy; it keeps each person's attestation and the events their app reports), the
// moderators' page where a report is decided (https://localhost/standin/moderation, in place of the
// service's moderators), and a plain ad source that serves the ads kept in ads.json of the state
// folder and records their impressions and clicks.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

fun moderationAdRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    // ---- client moderation: no signed policy, the attestation and the reported events ----------

    api(server, Get, "/api/v1/moderation/client/policy") { JSONObject() }

    api(server, Post, "/api/v1/moderation/client/attestation") {
        synchronized(world) {
            world.root("moderationClients").put(userId, JSONObject(body.toString()).put("receivedAt", now()))
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    api(server, Post, "/api/v1/moderation/client/events") {
        val events = body.optJSONArray("events")?.objects().orEmpty()
        synchronized(world) {
            events.forEach { event ->
                world.root("moderationEvents").put(event.text("eventId").ifEmpty { newId() }, JSONObject(event.toString()).put("userId", userId).put("receivedAt", now()))
            }
            world.changed()
        }
        JSONObject().put("accepted", events.size)
    }

    // ---- ads: ads.json of the state folder ({"ads":[creative, …]}), served in turn ------------

    val adsFile = File(server.state.root, "ads.json")
    fun ads() = runCatching { JSONObject(adsFile.readText()).optJSONArray("ads")?.objects() }.getOrNull().orEmpty()
    val served = AtomicInteger()

    api(server, Get, "/api/v1/ads/next") {
        val ads = ads()
        JSONObject().put("ad", if (ads.isEmpty()) JSONObject.NULL else ads[Math.floorMod(served.getAndIncrement(), ads.size)])
    }

    api(server, Post, "/api/v1/ads/{adId}/events") {
        val ad = ads().firstOrNull { it.text("id") == path("adId") } ?: notFound("Объявление не найдено")
        synchronized(world) {
            world.root("adEvents").put(newId(), JSONObject().put("adId", ad.text("id")).put("campaignId", body.text("campaignId"))
                .put("type", body.text("type")).put("conversationId", body.text("conversationId")).put("userId", userId).put("at", now()))
            world.changed()
        }
        JSONObject().put("ok", true)
    }
}

/** The author of what [report] is about, when the stand-in knows it. */
private fun reportSubject(world: World, report: JSONObject): String? {
    val id = report.text("targetId")
    return when (report.text("targetType")) {
        "message" -> world.message(id.substringAfterLast('/'))?.text("senderId")
        "user" -> world.userById(id)?.text("id")
        "story" -> world.root("stories").optJSONObject(id)?.text("ownerId")
        "conversation" -> world.conversation(id)?.let { c -> world.memberIds(c).firstOrNull { world.memberOf(c, it)?.optString("role") == "owner" } }
        else -> null
    }?.takeIf(String::isNotEmpty)
}

/**
 * A moderator decides [report] ("actioned" or "dismissed"); an actioned report whose author is known
 * opens a case against that author, who is told live. Call it under the world's lock.
 */
fun decideReport(server: StandInServer, report: JSONObject, status: String, note: String): JSONObject? {
    val world = server.world
    report.put("status", status).put("note", note).put("decidedAt", now())
    val subjectId = if (status == "actioned") reportSubject(world, report) else null
    val decision = subjectId?.let {
        JSONObject().put("caseId", newId()).put("subjectId", it).put("reportId", report.text("id")).put("action", "warning")
            .put("notice", note.ifBlank { "Жалоба на ваш материал признана обоснованной (${report.text("reason")})" }).put("decidedAt", now())
    }
    decision?.let { world.root("moderationDecisions").put(it.getString("caseId"), it) }
    world.changed()
    decision?.let {
        server.live.publish(it.getString("subjectId"), JSONObject().put("type", "moderation.notice").put("caseId", it.getString("caseId")).put("message", it.getString("notice")))
    }
    return decision
}

fun moderationPageRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    fun html(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    fun page(title: String, body: String) =
        "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body style=\"font-family:sans-serif;max-width:40em;margin:3em auto\"><h1>$title</h1>$body</body></html>"

    get("/standin/moderation") {
        val pending = synchronized(world) {
            world.root("reports").objects().filter { it.optString("status") == "received" }.sortedBy { it.optString("createdAt") }
                .map { JSONObject(it.toString()).put("reporterHandle", world.userById(it.text("reporterId"))?.text("handle").orEmpty()) }
        }
        val rows = pending.joinToString("") { report ->
            val id = html(report.text("id"))
            "<li><p><b>${html(report.text("targetType"))} ${html(report.text("targetId"))}</b> — ${html(report.text("reason"))}: " +
                "${html(report.text("details"))} (@${html(report.text("reporterHandle"))})</p>" +
                "<form method=\"post\" action=\"/standin/moderation/$id\"><input name=\"note\" size=\"40\" placeholder=\"Решение для автора\"> " +
                "<button name=\"status\" value=\"actioned\">Принять меры</button> <button name=\"status\" value=\"dismissed\">Отклонить</button></form></li>"
        }
        call.respondText(
            page("Жалобы на рассмотрении", "<p>Стенд (не настоящая служба модерации).</p><ul>${rows.ifEmpty { "<li>Новых жалоб нет</li>" }}</ul>"),
            ContentType.Text.Html,
        )
    }

    post("/standin/moderation/{id}") {
        val form = runCatching { call.receiveParameters() }.getOrNull()
        val status = form?.get("status")?.takeIf { it == "actioned" || it == "dismissed" }
        val decided = synchronized(world) {
            val report = world.root("reports").optJSONObject(call.parameters["id"].orEmpty())?.takeIf { it.optString("status") == "received" }
            if (report == null || status == null) null else report to decideReport(server, report, status, form["note"].orEmpty().trim())
        }
        call.respondText(
            when {
                decided == null -> page("Жалоба не найдена", "<p>Такой жалобы на рассмотрении нет.</p>")
                decided.second != null -> page("Решение принято", "<p>Номер дела: <code>${html(decided.second!!.getString("caseId"))}</code>. Автор получил уведомление.</p>")
                else -> page("Решение принято", "<p>Жалоба ${if (status == "dismissed") "отклонена" else "закрыта: автор неизвестен"}.</p>")
            },
            ContentType.Text.Html,
        )
    }
}
