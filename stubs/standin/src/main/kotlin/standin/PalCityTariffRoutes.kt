// Stand-in (not part of the product): further paths of the stand-in server: the PalCity editorial
// panel (its own editor accounts with a cookie session and a CSRF token), the tariff catalogue and
// monetization orders, paid trend credits and the Telegram import screen.
//
// Errors of the panel carry their code in the message (the screens match codes there).
//
// Editor access is granted by the project owner: palcity.json in the state folder lists editors
// ({"editors":[{"login","displayName","role":"admin"|"editor","temporaryPassword","scopes":[…]}]})
// and the territory channels of the network ({"territories":[{"oktmoCode","name","regionName",
// "channelTitle","channelHandle"}]}). A listed editor signs in with the temporary password once and
// must replace it before anything else.
//
// Payments: the stand-in stands for the payment provider's test environment, which it cannot
// reach. An order is created unpaid; starting its payment records the attempt and reports the
// payment failed. No order ever becomes paid here, so trend credits (bought only with a paid order)
// stay at zero and supporting a target answers 409 "Недостаточно трендов".
package standin

import io.ktor.http.Cookie
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveMultipart
import io.ktor.utils.io.jvm.javaio.toInputStream
import io.ktor.server.routing.Route
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private const val P = "/api/v1/palcity-panel"
private const val SESSION_COOKIE = "palcity_editor_session"

fun palCityTariffRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    fun palCity() = world.root("palcity")
    val grants = File(server.state.root, "palcity.json")

    /** Editors and territories the owner listed that the world does not hold yet. */
    fun syncGrants() {
        val granted = runCatching { JSONObject(grants.readText()) }.getOrNull() ?: return
        val editors = palCity().obj("editors")
        granted.optJSONArray("editors")?.objects().orEmpty().forEach { grant ->
            val login = grant.text("login").trim().lowercase()
            if (login.length < 3 || editors.objects().any { it.optString("login") == login }) return@forEach
            val salt = randomToken(16)
            val id = newId()
            editors.put(id, JSONObject()
                .put("id", id)
                .put("login", login)
                .put("displayName", grant.text("displayName").ifBlank { login })
                .put("role", if (grant.optString("role") == "admin") "admin" else "editor")
                .put("scopes", grant.optJSONArray("scopes") ?: JSONArray().put("network:ru-localities"))
                .put("salt", salt)
                .put("passwordHash", World.hashPassword(grant.text("temporaryPassword"), salt))
                .put("mustChangePassword", true)
                .put("createdAt", now()))
            world.changed()
        }
        granted.optJSONArray("territories")?.objects().orEmpty().forEach { territory ->
            val code = territory.text("oktmoCode")
            if (code.isNotBlank() && !palCity().obj("territories").has(code)) {
                palCity().obj("territories").put(code, JSONObject(territory.toString()))
                world.changed()
            }
        }
    }

    fun actorView(editor: JSONObject) = JSONObject()
        .put("id", editor.getString("id"))
        .put("login", editor.getString("login"))
        .put("displayName", editor.optString("displayName"))
        .put("role", editor.optString("role"))
        .put("scopes", editor.optJSONArray("scopes") ?: JSONArray())
        .put("mustChangePassword", editor.optBoolean("mustChangePassword"))

    fun audit(editor: JSONObject?, action: String, targetType: String, targetId: String) {
        palCity().arr("audit").put(JSONObject()
            .put("id", newId())
            .put("actorId", editor?.optString("id") ?: JSONObject.NULL)
            .put("actorName", editor?.optString("displayName") ?: "Система ПалСити")
            .put("action", action)
            .put("targetType", targetType)
            .put("targetId", targetId)
            .put("createdAt", now()))
        world.changed()
    }

    /** The editor of the request's session cookie; mutations must carry that session's CSRF token. */
    fun Request.editor(allowPasswordReset: Boolean = false): Pair<String, JSONObject> {
        val cookie = call.request.cookies[SESSION_COOKIE].orEmpty()
        val session = palCity().obj("sessions").optJSONObject(cookie)
            ?: throw ApiError(401, "Требуется вход в редакцию (session_required)", "session_required")
        val editor = palCity().obj("editors").optJSONObject(session.getString("editorId"))
            ?: throw ApiError(401, "Редакционная сессия завершилась (session_revoked)", "session_revoked")
        if (call.request.httpMethod != Get) {
            val csrf = call.request.headers["X-PalCity-CSRF"].orEmpty()
            if (!MessageDigest.isEqual(csrf.toByteArray(), session.getString("csrfToken").toByteArray())) {
                throw ApiError(403, "Редакционная сессия устарела (csrf_invalid)", "csrf_invalid")
            }
        }
        if (!allowPasswordReset && editor.optBoolean("mustChangePassword")) throw ApiError(403, "Замените временный пароль (password_reset_required)", "password_reset_required")
        return cookie to editor
    }

    fun requireAdmin(editor: JSONObject) {
        if (editor.optString("role") != "admin") throw ApiError(403, "Недостаточно прав в редакции (forbidden_pal_city_role)", "forbidden_pal_city_role")
    }

    fun palCityApi(method: io.ktor.http.HttpMethod, path: String, multipart: Boolean = false, handler: suspend Request.() -> Any?) =
        api(server, method, "$P$path", authenticated = false, multipart = multipart, handler = handler)

    palCityApi(Post, "/auth/login") {
        synchronized(world) {
            syncGrants()
            val login = body.optString("login").trim().lowercase()
            val editor = palCity().obj("editors").objects().firstOrNull { it.optString("login") == login }
                ?.takeIf { java.security.MessageDigest.isEqual(World.hashPassword(body.optString("password"), it.getString("salt")).toByteArray(), it.getString("passwordHash").toByteArray()) }
                ?: throw ApiError(401, "Неверный логин или пароль (invalid_pal_city_credentials)", "invalid_pal_city_credentials")
            val cookie = randomToken()
            val csrf = randomToken()
            palCity().obj("sessions").put(cookie, JSONObject().put("editorId", editor.getString("id")).put("csrfToken", csrf).put("createdAt", now()))
            audit(editor, "login", "editor", editor.getString("id"))
            call.response.cookies.append(Cookie(SESSION_COOKIE, cookie, path = P, secure = true, httpOnly = true, extensions = mapOf("SameSite" to "Strict")))
            JSONObject().put("actor", actorView(editor)).put("csrfToken", csrf)
        }
    }

    palCityApi(Get, "/session") {
        synchronized(world) {
            val (cookie, editor) = editor(allowPasswordReset = true)
            JSONObject().put("actor", actorView(editor)).put("csrfToken", palCity().obj("sessions").getJSONObject(cookie).getString("csrfToken"))
        }
    }

    palCityApi(Delete, "/session") {
        synchronized(world) {
            val (cookie, _) = editor(allowPasswordReset = true)
            palCity().obj("sessions").remove(cookie)
            world.changed()
            JSONObject().put("ok", true)
        }
    }

    palCityApi(Post, "/auth/change-password") {
        synchronized(world) {
            val (_, editor) = editor(allowPasswordReset = true)
            val current = body.optString("currentPassword")
            val next = body.optString("newPassword")
            if (!MessageDigest.isEqual(World.hashPassword(current, editor.getString("salt")).toByteArray(), editor.getString("passwordHash").toByteArray())) {
                throw ApiError(403, "Неверный логин или пароль (invalid_pal_city_credentials)", "invalid_pal_city_credentials")
            }
            if (next.length < 12 || next == current) throw ApiError(400, "Пароль не соответствует требованиям (password_policy_failed)", "password_policy_failed")
            val salt = randomToken(16)
            editor.put("salt", salt).put("passwordHash", World.hashPassword(next, salt)).put("mustChangePassword", false)
            audit(editor, "password_changed", "editor", editor.getString("id"))
            JSONObject().put("actor", actorView(editor))
        }
    }

    fun taskView(task: JSONObject) = JSONObject(task.toString()).put(
        "assigneeName",
        palCity().obj("editors").optJSONObject(task.text("assigneeId"))?.optString("displayName") ?: "Без исполнителя",
    )

    fun openTasks() = palCity().obj("tasks").objects().filter { it.optString("status") !in setOf("done", "cancelled") }
    fun counts(items: List<JSONObject>) = JSONObject().also { counts ->
        items.groupBy { it.optString("status") }.forEach { (status, list) -> counts.put(status, list.size) }
    }
    val priorityRank = mapOf("urgent" to 0, "high" to 1, "normal" to 2, "low" to 3)

    palCityApi(Get, "/dashboard") {
        synchronized(world) {
            editor()
            val due = openTasks().sortedWith(compareBy<JSONObject>({ priorityRank[it.optString("priority")] ?: 4 }, { it.text("dueAt").ifBlank { "9" } }))
            JSONObject()
                .put("tasks", counts(palCity().obj("tasks").objects()))
                .put("materials", counts(palCity().obj("materials").objects()))
                .put("dueTasks", JSONArray(due.take(10).map(::taskView)))
        }
    }

    fun automation(): JSONObject = palCity().optJSONObject("automation") ?: JSONObject()
        .put("mode", "manual").put("emergencyStop", false).put("minSourceTrust", 70).put("minItemScore", 65)
        .put("publicationStartHour", 7).put("publicationEndHour", 22).also { palCity().put("automation", it) }

    palCityApi(Get, "/automation/settings") { synchronized(world) { editor(); automation() } }

    palCityApi(Put, "/automation/settings") {
        synchronized(world) {
            val (_, editor) = editor()
            requireAdmin(editor)
            val settings = automation()
            val start = body.optInt("publicationStartHour", settings.optInt("publicationStartHour"))
            val end = body.optInt("publicationEndHour", settings.optInt("publicationEndHour"))
            if (start !in 0..23 || end !in 1..24 || start >= end) badRequest("Некорректное окно публикации (invalid_publication_window)", "invalid_publication_window")
            if (body.has("mode") && body.optString("mode") !in setOf("manual", "automatic")) badRequest("Неизвестный режим (invalid_mode)", "invalid_mode")
            settings.put("mode", body.optString("mode", settings.optString("mode")))
                .put("emergencyStop", body.optBoolean("emergencyStop", settings.optBoolean("emergencyStop")))
                .put("minSourceTrust", body.optInt("minSourceTrust", settings.optInt("minSourceTrust")).coerceIn(0, 100))
                .put("minItemScore", body.optInt("minItemScore", settings.optInt("minItemScore")).coerceIn(0, 100))
                .put("publicationStartHour", start).put("publicationEndHour", end)
            audit(editor, if (settings.optBoolean("emergencyStop")) "emergency_stop" else "automation_updated", "automation", "settings")
            settings
        }
    }

    fun territory(code: String) = palCity().obj("territories").optJSONObject(code)

    /** Published posts of the network, newest first: one per published material and target channel. */
    fun posts(code: String? = null): List<JSONObject> = palCity().obj("materials").objects()
        .filter { it.optString("status") == "published" }
        .flatMap { material ->
            material.optJSONArray("targetOktmoCodes")?.stringList().orEmpty().filter { code == null || it == code }.mapNotNull { target ->
                territory(target)?.let { channel ->
                    JSONObject().put("channel", channel).put("post", JSONObject()
                        .put("id", material.getString("id")).put("text", listOf(material.optString("headline"), material.optString("body")).filter(String::isNotBlank).joinToString("\n\n"))
                        .put("senderName", channel.optString("channelTitle")).put("createdAt", material.optString("publishedAt")))
                }
            }
        }
        .sortedByDescending { it.getJSONObject("post").optString("createdAt") }

    fun limit(request: Request, default: Int) = request.query("limit")?.toIntOrNull()?.coerceIn(1, 200) ?: default

    palCityApi(Get, "/channels/recent") { synchronized(world) { editor(); JSONArray(posts().take(limit(this, 30))) } }

    palCityApi(Get, "/activity") {
        synchronized(world) {
            editor()
            JSONObject().put("entries", JSONArray(posts().take(limit(this, 100)).map { JSONObject(it.toString()).put("kind", "publication") }))
        }
    }

    palCityApi(Get, "/audit") {
        synchronized(world) {
            val (_, editor) = editor()
            requireAdmin(editor)
            JSONArray(palCity().arr("audit").objects().reversed().take(limit(this, 150)))
        }
    }

    palCityApi(Get, "/territories") {
        synchronized(world) {
            editor()
            syncGrants()
            val q = query("query").orEmpty().trim().lowercase()
            if (q.length < 2) badRequest("Введите минимум 2 символа (query_too_short)", "query_too_short")
            JSONArray(palCity().obj("territories").objects().filter { t ->
                listOf("name", "regionName", "channelTitle", "channelHandle").any { t.optString(it).lowercase().contains(q.removePrefix("@")) }
            }.take(50))
        }
    }

    palCityApi(Get, "/channels/{code}/feed") {
        synchronized(world) {
            editor()
            val channel = territory(path("code")) ?: notFound("Канал не найден (channel_not_found)")
            JSONObject().put("channel", channel)
                .put("posts", JSONArray(posts(path("code")).take(limit(this, 40)).map { it.getJSONObject("post") }))
                .put("discussion", JSONObject.NULL)
        }
    }

    // The stand-in's channels have no linked chats: the discussions are empty.
    palCityApi(Get, "/channels/{code}/discussion") {
        synchronized(world) {
            editor()
            territory(path("code")) ?: notFound("Канал не найден (channel_not_found)")
            JSONObject().put("title", "Связанный чат").put("messages", JSONArray())
        }
    }

    palCityApi(Get, "/channels/{code}/posts/{postId}/discussion") {
        synchronized(world) {
            editor()
            posts(path("code")).firstOrNull { it.getJSONObject("post").optString("id") == path("postId") } ?: notFound("Публикация не найдена (post_not_found)")
            JSONObject().put("title", "Комментарии").put("messages", JSONArray())
        }
    }

    // ---- materials ------------------------------------------------------------------------

    fun materialView(material: JSONObject, editor: JSONObject): JSONObject {
        val admin = editor.optString("role") == "admin"
        val status = material.optString("status")
        return JSONObject(material.toString())
            .put("authorName", palCity().obj("editors").optJSONObject(material.optString("authorId"))?.optString("displayName").orEmpty())
            .put("targets", JSONArray(material.optJSONArray("targetOktmoCodes")?.stringList().orEmpty().mapNotNull(::territory)))
            .put("canApprove", admin && status == "review")
            .put("canPublish", admin && status == "approved")
    }

    fun material(id: String): JSONObject = palCity().obj("materials").optJSONObject(id) ?: notFound("Материал не найден (material_not_found)")

    fun applyMaterial(material: JSONObject, body: JSONObject) {
        val headline = body.optString("headline").trim()
        if (headline.length < 3) badRequest("Нужен заголовок (headline_required)", "headline_required")
        val targets = body.optJSONArray("targetOktmoCodes")?.stringList().orEmpty()
        if (targets.isEmpty() || targets.any { territory(it) == null }) badRequest("Нужен хотя бы один канал (targets_required)", "targets_required")
        if (body.optString("contentKind", "news") !in setOf("news", "announcement", "emergency", "report", "original")) badRequest("Неизвестный тип материала (invalid_content_kind)", "invalid_content_kind")
        material.put("headline", headline).put("body", body.optString("body").trim())
            .put("contentKind", body.optString("contentKind", "news"))
            .put("editorialNote", body.optString("editorialNote").trim())
            .put("targetOktmoCodes", JSONArray(targets))
            .put("taskId", body.opt("taskId") ?: JSONObject.NULL)
            .put("scheduledAt", body.opt("scheduledAt") ?: JSONObject.NULL)
            .put("updatedAt", now())
            .put("version", material.optInt("version") + 1)
    }

    palCityApi(Get, "/materials") {
        synchronized(world) {
            val (_, editor) = editor()
            val q = query("query").orEmpty().lowercase()
            JSONArray(palCity().obj("materials").objects()
                .filter { q.isEmpty() || it.optString("headline").lowercase().contains(q) || it.optString("body").lowercase().contains(q) }
                .sortedByDescending { it.optString("updatedAt") }
                .map { materialView(it, editor) })
        }
    }

    palCityApi(Post, "/materials") {
        synchronized(world) {
            val (_, editor) = editor()
            val material = JSONObject().put("id", newId()).put("status", "draft").put("authorId", editor.getString("id")).put("createdAt", now()).put("version", 0)
            applyMaterial(material, body)
            palCity().obj("materials").put(material.getString("id"), material)
            audit(editor, "material_created", "material", material.getString("id"))
            materialView(material, editor)
        }
    }

    palCityApi(Get, "/materials/{id}") { synchronized(world) { materialView(material(path("id")), editor().second) } }

    palCityApi(Patch, "/materials/{id}") {
        synchronized(world) {
            val (_, editor) = editor()
            val material = material(path("id"))
            if (material.optString("status") !in setOf("draft", "returned", "review")) throw ApiError(409, "Материал уже нельзя изменить (material_locked)", "material_locked")
            if (body.has("expectedVersion") && !body.isNull("expectedVersion") && body.optInt("expectedVersion") != material.optInt("version")) {
                throw ApiError(409, "Материал изменён другим редактором (material_version_conflict)", "material_version_conflict")
            }
            applyMaterial(material, body)
            audit(editor, "material_updated", "material", material.getString("id"))
            materialView(material, editor)
        }
    }

    /** Workflow steps: from which states each may be taken, the state it leads to, and whether it needs an admin. */
    val steps = mapOf(
        "submit" to Triple(setOf("draft", "returned"), "review", false),
        "approve" to Triple(setOf("review"), "approved", true),
        "return" to Triple(setOf("review", "approved"), "returned", true),
    )
    steps.forEach { (step, rule) ->
        palCityApi(Post, "/materials/{id}/$step") {
            synchronized(world) {
                val (_, editor) = editor()
                if (rule.third) requireAdmin(editor)
                val material = material(path("id"))
                if (material.optString("status") !in rule.first) throw ApiError(409, "Действие недоступно в текущем статусе материала (invalid_material_status)", "invalid_material_status")
                if (step == "return" && body.optString("note").isBlank()) badRequest("Укажите причину (note_required)", "note_required")
                material.put("status", rule.second).put("updatedAt", now())
                body.optString("note").takeIf(String::isNotBlank)?.let { material.put("reviewNote", it) }
                audit(editor, "material_$step", "material", material.getString("id"))
                materialView(material, editor)
            }
        }
    }

    palCityApi(Post, "/materials/{id}/publish") {
        synchronized(world) {
            val (_, editor) = editor()
            requireAdmin(editor)
            val material = material(path("id"))
            if (material.optString("status") != "approved") throw ApiError(409, "Действие недоступно в текущем статусе материала (invalid_material_status)", "invalid_material_status")
            if (automation().optBoolean("emergencyStop")) throw ApiError(409, "Выпуск экстренно остановлен (emergency_stop_active)", "emergency_stop_active")
            val at = body.text("scheduledAt")
            if (at.isNotBlank()) {
                val instant = runCatching { Instant.parse(at) }.getOrElse { badRequest("Некорректное время публикации (invalid_scheduled_at)", "invalid_scheduled_at") }
                material.put("status", "scheduled").put("scheduledAt", instant.toString())
            } else {
                material.put("status", "published").put("publishedAt", now())
            }
            material.put("updatedAt", now())
            audit(editor, "material_${material.optString("status")}", "material", material.getString("id"))
            materialView(material, editor)
        }
    }

    palCityApi(Post, "/materials/{id}/attachments", multipart = true) {
        val (_, editor) = synchronized(world) { editor() }
        val id = newId()
        val target = File(server.state.attachments, "palcity-$id")
        var stored: JSONObject? = null
        call.receiveMultipart(formFieldLimit = 256L * 1024 * 1024).forEachPart { part ->
            if (part is PartData.FileItem && stored == null && part.name == "file") {
                val size = target.outputStream().use { out -> part.provider().toInputStream().use { it.copyTo(out) } }
                val name = part.originalFileName?.substringAfterLast('/')?.substringAfterLast('\\')?.ifBlank { null } ?: "file"
                stored = JSONObject().put("id", id).put("name", name).put("size", size).put("spoiler", false)
                    .put("presentation", call.request.headers["X-DrabeNor-Media-Presentation"].orEmpty().ifBlank { "standard" })
            }
            part.dispose()
        }
        val attachment = stored ?: run { target.delete(); badRequest("Нет файла (file_missing)", "file_missing") }
        synchronized(world) {
            val material = palCity().obj("materials").optJSONObject(path("id")) ?: run { target.delete(); notFound("Материал не найден (material_not_found)") }
            material.arr("attachments").put(attachment)
            material.put("updatedAt", now())
            audit(editor, "attachment_added", "material", material.getString("id"))
            attachment
        }
    }

    palCityApi(Put, "/materials/{id}/sources") {
        synchronized(world) {
            val (_, editor) = editor()
            val material = material(path("id"))
            val source = palCity().obj("sources").optJSONObject(body.optString("sourceId")) ?: notFound("Источник не найден (source_not_found)")
            if (source.optString("verificationStatus") == "rejected") throw ApiError(409, "Источник отклонён (source_rejected)", "source_rejected")
            val link = JSONObject().put("sourceId", source.getString("id")).put("role", body.optString("role", "primary"))
                .put("publicLabel", body.optString("publicLabel").ifBlank { source.optString("displayName") })
                .put("displayName", source.optString("displayName")).put("publishedAt", body.opt("publishedAt") ?: JSONObject.NULL)
            val kept = material.arr("sources").objects().filter { it.optString("sourceId") != source.getString("id") }
            material.put("sources", JSONArray(kept + link)).put("updatedAt", now())
            audit(editor, "material_source_set", "material", material.getString("id"))
            materialView(material, editor)
        }
    }

    // ---- sources and monitoring -----------------------------------------------------------

    palCityApi(Get, "/sources") {
        synchronized(world) {
            editor()
            val q = query("query").orEmpty().lowercase()
            JSONArray(palCity().obj("sources").objects().filter { s ->
                q.isEmpty() || listOf("displayName", "publisher", "domain", "url").any { s.optString(it).lowercase().contains(q) }
            }.sortedBy { it.optString("displayName") })
        }
    }

    palCityApi(Post, "/sources") {
        synchronized(world) {
            val (_, editor) = editor()
            val url = runCatching { java.net.URI(body.optString("url").trim()) }.getOrNull()
                ?.takeIf { it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() } ?: badRequest("Некорректный адрес источника (invalid_source_url)", "invalid_source_url")
            if (body.optString("displayName").isBlank()) badRequest("Укажите название (display_name_required)", "display_name_required")
            if (body.optString("sourceType") !in setOf("official", "local_media", "organization", "original", "other")) badRequest("Неизвестный тип источника (invalid_source_type)", "invalid_source_type")
            val source = JSONObject().put("id", newId()).put("url", url.toString()).put("domain", url.host.removePrefix("www."))
                .put("displayName", body.optString("displayName").trim()).put("publisher", body.optString("publisher").trim())
                .put("sourceType", body.optString("sourceType")).put("geography", body.optString("geography"))
                .put("rightsBasis", body.optString("rightsBasis", "link_only")).put("rightsNote", body.optString("rightsNote"))
                .put("verificationStatus", "proposed").put("proposedBy", editor.getString("id")).put("createdAt", now())
            palCity().obj("sources").put(source.getString("id"), source)
            audit(editor, "source_proposed", "source", source.getString("id"))
            source
        }
    }

    palCityApi(Patch, "/sources/{id}/verification") {
        synchronized(world) {
            val (_, editor) = editor()
            requireAdmin(editor)
            val source = palCity().obj("sources").optJSONObject(path("id")) ?: notFound("Источник не найден (source_not_found)")
            val status = body.optString("status")
            if (status !in setOf("verified", "rejected")) badRequest("Неизвестный статус (invalid_status)", "invalid_status")
            if (status == "rejected" && body.optString("note").isBlank()) badRequest("Укажите причину (note_required)", "note_required")
            source.put("verificationStatus", status).put("verificationNote", body.optString("note")).put("reviewedAt", now())
            audit(editor, "source_$status", "source", source.getString("id"))
            source
        }
    }

    palCityApi(Get, "/monitoring") { synchronized(world) { editor(); JSONArray(palCity().obj("monitors").objects().sortedByDescending { it.optString("createdAt") }) } }

    palCityApi(Post, "/monitoring") {
        synchronized(world) {
            val (_, editor) = editor()
            if (body.optString("title").trim().length < 3) badRequest("Нужно название (title_required)", "title_required")
            if (body.optString("query").isBlank()) badRequest("Укажите запрос (query_required)", "query_required")
            if (body.optString("period") !in setOf("day", "2_weeks", "month", "all")) badRequest("Неизвестный период (invalid_period)", "invalid_period")
            val monitor = JSONObject().put("id", newId()).put("title", body.optString("title").trim()).put("query", body.optString("query").trim())
                .put("scope", body.optString("scope")).put("region", body.optString("region")).put("period", body.optString("period"))
                .put("enabled", body.optBoolean("enabled", true)).put("createdBy", editor.getString("id")).put("createdAt", now())
            palCity().obj("monitors").put(monitor.getString("id"), monitor)
            audit(editor, "monitor_created", "monitor", monitor.getString("id"))
            monitor
        }
    }

    // A run searches what the stand-in holds: the network's published materials within the period.
    palCityApi(Post, "/monitoring/{id}/run") {
        synchronized(world) {
            val (_, editor) = editor()
            val monitor = palCity().obj("monitors").optJSONObject(path("id")) ?: notFound("Тема не найдена (monitor_not_found)")
            val days = mapOf("day" to 1L, "2_weeks" to 14L, "month" to 30L)[monitor.optString("period")]
            val since = days?.let { Instant.now().minus(it, ChronoUnit.DAYS).toString() } ?: ""
            val words = monitor.optString("query").lowercase().split(Regex("\\s+")).filter(String::isNotBlank)
            val results = palCity().obj("materials").objects().filter { m ->
                m.optString("status") == "published" && m.optString("publishedAt") >= since &&
                    words.all { w -> (m.optString("headline") + " " + m.optString("body")).lowercase().contains(w) }
            }.sortedByDescending { it.optString("publishedAt") }.map {
                JSONObject().put("title", it.optString("headline")).put("snippet", it.optString("body").take(240)).put("publishedAt", it.optString("publishedAt"))
            }
            monitor.put("lastRunAt", now())
            audit(editor, "monitor_run", "monitor", monitor.getString("id"))
            JSONObject().put("results", JSONArray(results))
        }
    }

    // ---- plans, tasks, team ---------------------------------------------------------------

    palCityApi(Get, "/plans") { synchronized(world) { editor(); JSONArray(palCity().obj("plans").objects().sortedByDescending { it.optString("createdAt") }) } }

    palCityApi(Post, "/plans") {
        synchronized(world) {
            val (_, editor) = editor()
            requireAdmin(editor)
            val title = body.optString("title").trim()
            if (title.length < 3) badRequest("Нужно название (title_required)", "title_required")
            val priority = body.optString("priority", "normal").takeIf { it in priorityRank } ?: badRequest("Неизвестный приоритет (invalid_priority)", "invalid_priority")
            val plan = JSONObject().put("id", newId()).put("title", title).put("description", body.optString("description").trim())
                .put("priority", priority).put("status", "active").put("startsAt", body.opt("startsAt") ?: JSONObject.NULL)
                .put("dueAt", body.opt("dueAt") ?: JSONObject.NULL).put("createdBy", editor.getString("id")).put("createdAt", now())
            palCity().obj("plans").put(plan.getString("id"), plan)
            audit(editor, "plan_created", "plan", plan.getString("id"))
            plan
        }
    }

    palCityApi(Get, "/tasks") {
        synchronized(world) {
            val (_, editor) = editor()
            val admin = editor.optString("role") == "admin"
            JSONArray(palCity().obj("tasks").objects()
                .filter { admin || it.text("assigneeId").isEmpty() || it.text("assigneeId") == editor.getString("id") }
                .sortedWith(compareBy({ priorityRank[it.optString("priority")] ?: 4 }, { it.optString("createdAt") }))
                .map(::taskView))
        }
    }

    palCityApi(Post, "/tasks") {
        synchronized(world) {
            val (_, editor) = editor()
            requireAdmin(editor)
            val title = body.optString("title").trim()
            if (title.length < 3) badRequest("Нужно название (title_required)", "title_required")
            val priority = body.optString("priority", "normal").takeIf { it in priorityRank } ?: badRequest("Неизвестный приоритет (invalid_priority)", "invalid_priority")
            val assignee = body.text("assigneeId")
            if (assignee.isNotEmpty() && !palCity().obj("editors").has(assignee)) badRequest("Исполнитель не найден (unknown_assignee)", "unknown_assignee")
            val plan = body.text("planId")
            if (plan.isNotEmpty() && !palCity().obj("plans").has(plan)) badRequest("План не найден (unknown_plan)", "unknown_plan")
            val task = JSONObject().put("id", newId()).put("planId", plan.ifEmpty { null } ?: JSONObject.NULL).put("title", title)
                .put("brief", body.optString("brief").trim()).put("assigneeId", assignee.ifEmpty { null } ?: JSONObject.NULL)
                .put("scope", body.optString("scope", "network:ru-localities")).put("priority", priority).put("status", "todo")
                .put("dueAt", body.opt("dueAt") ?: JSONObject.NULL).put("createdBy", editor.getString("id")).put("createdAt", now())
            palCity().obj("tasks").put(task.getString("id"), task)
            audit(editor, "task_created", "task", task.getString("id"))
            taskView(task)
        }
    }

    palCityApi(Patch, "/tasks/{id}/status") {
        synchronized(world) {
            val (_, editor) = editor()
            val task = palCity().obj("tasks").optJSONObject(path("id")) ?: notFound("Задание не найдено (task_not_found)")
            val status = body.optString("status")
            if (status !in setOf("todo", "in_progress", "review", "done", "cancelled")) badRequest("Неизвестный статус (invalid_status)", "invalid_status")
            val admin = editor.optString("role") == "admin"
            if (!admin && (task.text("assigneeId").let { it.isNotEmpty() && it != editor.getString("id") } || status in setOf("done", "cancelled"))) {
                throw ApiError(403, "Недостаточно прав в редакции (forbidden_pal_city_role)", "forbidden_pal_city_role")
            }
            if (task.text("assigneeId").isEmpty() && !admin) task.put("assigneeId", editor.getString("id"))
            task.put("status", status).put("updatedAt", now())
            audit(editor, "task_$status", "task", task.getString("id"))
            taskView(task)
        }
    }

    palCityApi(Get, "/team") {
        synchronized(world) {
            editor()
            JSONArray(palCity().obj("editors").objects().sortedBy { it.optString("displayName") }.map(::actorView))
        }
    }

    // ---- tariffs and orders ---------------------------------------------------------------

    fun plan(code: String, tier: String, title: String, months: Int, amount: Long) = JSONObject()
        .put("code", code).put("tier", tier).put("title", title).put("periodDays", months * 30).put("durationMonths", months)
        .put("originalAmountMinor", amount).put("amountMinor", amount).put("currency", "RUB")
        .put("available", true).put("providerConfigured", true).put("discountPercent", 0).put("promotionMessage", "")
    val plans = listOf(
        plan("premium_monthly", "premium", "Premium на 1 месяц", 1, 19_900),
        plan("premium_quarterly", "premium", "Premium на 3 месяца", 3, 53_700),
        plan("premium_yearly", "premium", "Premium на 12 месяцев", 12, 199_000),
        plan("business_monthly", "business", "Business на 1 месяц", 1, 99_000),
    )
    val business = JSONObject().put("versionCode", "standin-1").put("name", "Business").put("currency", "RUB")
        .put("billingPeriod", "month").put("basePriceMinor", 99_000).put("discountedBasePriceMinor", 99_000)
        .put("discountPercent", 0).put("promotionMessage", "").put("ownerSeats", 1).put("includedStaffSeats", 2)
        .put("includedCatalogItems", 100).put("includedStorageGb", 5)
        .put("staffOptions", JSONArray()).put("catalogOptions", JSONArray()).put("storageOptions", JSONArray())
    /** Price of one trend credit in kopecks. */
    val trendPriceMinor = 100L

    fun catalogue() = JSONObject().put("plans", JSONArray(plans.map { JSONObject(it.toString()) }))
        .put("businessTariff", JSONObject(business.toString())).put("paymentProviderConfigured", true)

    api(server, Get, "/api/v1/public/tariffs", authenticated = false) { catalogue() }
    api(server, Get, "/api/v1/monetization/plans") { catalogue() }
    api(server, Get, "/api/v1/public/tariffs/business", authenticated = false) { JSONObject(business.toString()) }

    fun orders() = world.root("monetizationOrders")

    fun orderView(order: JSONObject) = JSONObject(order.toString()).also { view ->
        view.remove("ownerId"); view.remove("attemptId")
        view.put("payment", JSONObject(order.getJSONObject("payment").toString()).apply { remove("email") })
    }

    fun ownOrder(request: Request, id: String): JSONObject =
        orders().optJSONObject(id)?.takeIf { it.optString("ownerId") == request.userId } ?: notFound("Заказ не найден")

    api(server, Post, "/api/v1/monetization/orders") {
        synchronized(world) {
            val attempt = body.optString("attemptId")
            if (attempt.isBlank() || attempt.length > 120) badRequest("Нет идентификатора попытки", "invalid_attempt")
            orders().objects().firstOrNull { it.optString("ownerId") == userId && it.optString("attemptId") == attempt }?.let { return@api orderView(it) }
            val code = body.optString("plan")
            val amount = when (code) {
                "trend_credits" -> {
                    val quantity = body.optInt("trendsQuantity")
                    if (quantity !in 1..10_000_000) badRequest("Укажите количество трендов", "invalid_quantity")
                    if (user.optString("accountTier") !in setOf("premium", "business")) forbidden("Покупка трендов доступна в тарифах Premium и Business")
                    quantity * trendPriceMinor
                }
                "business_monthly" -> {
                    if (body.optInt("staffSeats", -1) != business.getInt("includedStaffSeats") ||
                        body.optInt("catalogItems", -1) != business.getInt("includedCatalogItems") ||
                        body.optInt("storageGb", -1) != business.getInt("includedStorageGb")
                    ) badRequest("Выберите параметры из действующего тарифа Business", "invalid_business_selection")
                    business.getLong("basePriceMinor")
                }
                else -> plans.firstOrNull { it.getString("code") == code }?.getLong("amountMinor") ?: badRequest("Неизвестный тариф", "unknown_plan")
            }
            val id = newId()
            val order = JSONObject().put("id", id).put("ownerId", userId).put("attemptId", attempt)
                .put("productType", if (code == "trend_credits") "trend_credits" else "subscription").put("planCode", code)
                .put("originalAmountMinor", amount).put("amountMinor", amount).put("currency", "RUB").put("status", "pending")
                .put("discountPercent", 0).put("paymentProviderConfigured", true)
                .put("metadata", JSONObject().put("notice", "").put("trendsQuantity", body.opt("trendsQuantity") ?: JSONObject.NULL))
                .put("createdAt", now()).put("expiresAt", Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS).toString())
                .put("access", JSONObject().put("tier", plans.firstOrNull { it.getString("code") == code }?.optString("tier").orEmpty()).put("status", "inactive"))
                .put("paymentReview", JSONObject().put("required", false).put("code", ""))
                .put("payment", JSONObject().put("provider", "tbank").put("environment", "test").put("isTest", true)
                    .put("available", true).put("phase", "not_started").put("methods", JSONArray().put("card")).put("method", "card")
                    .put("receiptRequired", true).put("merchant", JSONObject().put("name", "Стенд ПалКонт").put("inn", ""))
                    .put("offerVersion", "standin-1").put("offerUrl", "https://billing.example/offer/standin-1"))
            orders().put(id, order)
            world.changed()
            orderView(order)
        }
    }

    api(server, Get, "/api/v1/me/monetization/orders/latest") {
        synchronized(world) {
            val latest = orders().objects().filter { it.optString("ownerId") == userId }.maxByOrNull { it.optString("createdAt") }
            JSONObject().put("order", latest?.let(::orderView) ?: JSONObject.NULL)
        }
    }

    api(server, Get, "/api/v1/me/monetization/orders/{orderId}") { synchronized(world) { orderView(ownOrder(this, path("orderId"))) } }

    // The provider's payment page is outside the stand-in and cannot be reached from it: the
    // attempt is recorded and the payment reported failed; the order stays unpaid.
    api(server, Post, "/api/v1/monetization/orders/{orderId}/payment") {
        synchronized(world) {
            val order = ownOrder(this, path("orderId"))
            if (order.optString("status") != "pending") throw ApiError(409, "Этот заказ больше не ожидает оплаты", "order_not_pending")
            val method = body.optString("method")
            if (method !in order.getJSONObject("payment").getJSONArray("methods").stringList()) badRequest("Выберите доступный способ оплаты", "invalid_method")
            if (!body.optString("email").matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) badRequest("Проверьте почту для чека", "invalid_email")
            order.getJSONObject("payment").put("phase", "failed").put("method", method).put("email", body.optString("email"))
                .put("offerVersion", body.optString("offer").ifBlank { order.getJSONObject("payment").optString("offerVersion") })
            order.getJSONObject("metadata").put("notice", "Платёжный сервис недоступен со стенда: оплата не выполнена")
            order.arr("paymentAttempts").put(JSONObject().put("method", method).put("startedAt", now()).put("result", "provider_unreachable"))
            world.changed()
            orderView(order)
        }
    }

    // ---- trend credits --------------------------------------------------------------------

    fun credits() = world.root("trendCredits")

    api(server, Get, "/api/v1/trend-credits") {
        synchronized(world) {
            JSONObject().put("balance", credits().obj("balances").optLong(userId))
                .put("canPurchase", user.optString("accountTier") in setOf("premium", "business"))
                .put("priceMinor", trendPriceMinor)
        }
    }

    fun targetKey(kind: String, id: String) = "$kind:$id"

    api(server, Post, "/api/v1/trend-credits/support") {
        synchronized(world) {
            val kind = body.optString("targetKind").trim()
            val id = body.optString("targetId").trim()
            val quantity = body.optLong("quantity")
            val key = body.optString("idempotencyKey")
            if (kind.isEmpty() || id.isEmpty() || key.isBlank() || quantity !in 1..1_000_000) badRequest("Некорректный запрос", "invalid_request")
            val done = credits().obj("supports").optJSONObject("$userId:$key")
            if (done != null) return@api JSONObject().put("score", credits().obj("scores").optLong(done.getString("target")))
            val balance = credits().obj("balances").optLong(userId)
            if (balance < quantity) throw ApiError(409, "Недостаточно трендов", "insufficient_trends")
            val target = targetKey(kind, id)
            credits().obj("balances").put(userId, balance - quantity)
            credits().obj("scores").put(target, credits().obj("scores").optLong(target) + quantity)
            credits().obj("supports").put("$userId:$key", JSONObject().put("target", target).put("quantity", quantity).put("at", now()))
            world.changed()
            JSONObject().put("score", credits().obj("scores").getLong(target))
        }
    }

    api(server, Post, "/api/v1/trend-credits/scores") {
        synchronized(world) {
            val targets = (body.optJSONArray("targets") ?: JSONArray()).objects().take(200)
            JSONObject().put("items", JSONArray(targets.filter { it.text("targetKind").isNotBlank() && it.text("targetId").isNotBlank() }.map {
                JSONObject().put("targetKind", it.getString("targetKind")).put("targetId", it.getString("targetId"))
                    .put("score", credits().obj("scores").optLong(targetKey(it.getString("targetKind"), it.getString("targetId"))))
                    .put("available", true)
            }))
        }
    }

    // Targets by the trends they received; only supported targets (score above zero) rank.
    api(server, Get, "/api/v1/trend-credits/ranking") {
        synchronized(world) {
            val offset = query("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            val ranked = credits().obj("scores").keySet().map { it to credits().obj("scores").optLong(it) }.filter { it.second > 0 }
                .filter { query("includeStores") == "true" || !it.first.startsWith("store:") }
                .sortedByDescending { it.second }
            val slice = ranked.drop(offset).take(20)
            JSONObject().put("items", JSONArray(slice.map { (key, score) ->
                JSONObject().put("targetKind", key.substringBefore(':')).put("targetId", key.substringAfter(':')).put("score", score)
            })).put("nextOffset", offset + slice.size).put("hasMore", offset + slice.size < ranked.size)
        }
    }

    // ---- Telegram import ------------------------------------------------------------------

    // The stand-in has no connection to Telegram: the account's import sources stay as recorded (none).
    api(server, Get, "/api/v1/telegram-import/screen") {
        synchronized(world) {
            val sources = world.root("telegramImports").optJSONArray(userId) ?: JSONArray()
            JSONObject()
                .put("title", "Перенос из Telegram")
                .put("description", "Перенесите свои публикации, каналы и группы из Telegram в ПалКонт.")
                .put("steps", JSONArray()
                    .put(JSONObject().put("title", "Выгрузите данные из Telegram").put("description", "В Telegram Desktop: Настройки → Продвинутые → Экспорт данных, формат JSON."))
                    .put(JSONObject().put("title", "Подключите источник").put("description", "Каналы и группы, где вы администратор, появятся в списке источников."))
                    .put(JSONObject().put("title", "Проверьте перенос").put("description", "Состояние каждого источника видно на этом экране.")))
                .put("sources", sources)
                .put("emptyText", "Источников для переноса пока нет.")
                .put("links", JSONArray())
                .put("notice", if (sources.length() == 0) "Стенд не подключён к Telegram: источники не появятся." else "")
        }
    }
}
