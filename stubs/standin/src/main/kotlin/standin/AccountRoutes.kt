// Stand-in (not part of the product): sign-in, registration, phone confirmation (a plain
// replacement page on loopback instead of the outside sign-in services), sessions and profile
// paths of the stand-in server.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private val PROVIDERS = listOf(
    JSONObject().put("id", "vk").put("title", "VK ID").put("kind", "provider").put("assurance", "high"),
    JSONObject().put("id", "max").put("title", "MAX").put("kind", "provider").put("assurance", "high"),
    JSONObject().put("id", "mts_id").put("title", "Mobile ID").put("kind", "provider").put("assurance", "high"),
)

/** A user view that parseUser reads directly and that also carries it under "user". */
fun userReply(view: JSONObject): JSONObject = JSONObject(view.toString()).put("user", view)

fun accountRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world

    api(server, Post, "/api/v1/auth/login", authenticated = false) {
        val login = body.optString("login").ifBlank { body.optString("handle") }
        val session = synchronized(world) {
            val user = world.userByLogin(login)?.takeIf { world.checkPassword(it, body.optString("password")) }
                ?: throw ApiError(401, "Неверный логин или пароль", "invalid_credentials")
            val token = world.openSession(user, body.optString("installationId"), body.optString("publicKey"))
            JSONObject().put("token", token).put("user", views.user(user, user.getString("id")))
        }
        session
    }

    api(server, Post, "/api/v1/auth/register", authenticated = false) {
        synchronized(world) {
            val proof = body.optString("verificationProof")
            val verification = world.verifications.objects().firstOrNull {
                proof.isNotBlank() && it.optString("verificationToken") == proof
            } ?: throw ApiError(403, "Номер телефона не подтверждён", "verification_required")
            if (verification.optString("status") != "verified" ||
                Instant.parse(verification.getString("tokenExpiresAt")).isBefore(Instant.now())
            ) throw ApiError(410, "Подтверждение номера истекло. Начните заново.", "verification_expired")
            val phone = verification.getString("phone")
            if (world.users.objects().any { it.optString("phone") == phone }) {
                throw ApiError(409, "Этот номер уже связан с другим профилем ПалКонт", "identity_conflict")
            }
            val user = world.createUser(
                handle = body.optString("handle"),
                name = body.optString("name").ifBlank { body.optString("displayName") },
                password = body.optString("password"),
                gender = body.optString("gender"),
                phone = phone,
                discoverable = body.optBoolean("discoverable", true),
            )
            verification.put("status", "consumed")
            world.favoritesOf(user.getString("id"))
            val token = world.openSession(user, body.optString("installationId"), body.optString("publicKey"))
            JSONObject().put("token", token).put("user", views.user(user, user.getString("id")))
        }
    }

    // Access recovery: the number is confirmed on the stand-in's phone page (provider methods), the
    // backup e-mail by a code (auth/recovery/start in AccountExtraRoutes).
    api(server, Post, "/api/v1/auth/recovery/reset", authenticated = false) {
        synchronized(world) {
            val proof = body.text("verificationToken")
            val verification = world.verifications.objects().firstOrNull { proof.isNotBlank() && it.optString("verificationToken") == proof }
                ?.takeIf { it.optString("status") == "verified" && Instant.parse(it.getString("tokenExpiresAt")).isAfter(Instant.now()) }
                ?: throw ApiError(410, "Подтверждение истекло. Начните заново.", "verification_expired")
            val user = world.userById(verification.text("userId")) ?: world.users.objects().firstOrNull { it.optString("phone") == verification.text("phone") }
                ?: notFound("Аккаунт с этим номером не найден")
            val password = body.text("password")
            if (password.length < 8) badRequest("Пароль должен быть не короче 8 символов", "weak_password")
            world.setPassword(user, password)
            verification.put("status", "consumed")
            world.sessions.keySet().toList().filter { world.sessions.getJSONObject(it).optString("userId") == user.getString("id") }
                .forEach { world.sessions.remove(it) }
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    api(server, Post, "/api/v1/auth/logout") {
        requireUser()
        synchronized(world) { world.sessions.remove(token); world.changed() }
        JSONObject().put("ok", true)
    }

    api(server, Get, "/api/v1/me") { synchronized(world) { userReply(views.user(user, userId)) } }

    api(server, Get, "/api/v1/me/sessions") {
        synchronized(world) {
            val items = world.sessions.keySet().mapNotNull { key ->
                world.sessions.getJSONObject(key).takeIf { it.optString("userId") == userId }?.let {
                    JSONObject()
                        .put("id", it.optString("id"))
                        .put("installationId", it.optString("installationId"))
                        .put("deviceName", "Stand-in desktop")
                        .put("platform", "windows")
                        .put("createdAt", it.optString("createdAt"))
                        .put("lastSeenAt", it.optString("lastActiveAt"))
                        .put("current", key == token)
                }
            }
            JSONArray(items)
        }
    }

    api(server, Delete, "/api/v1/me/sessions/{sessionId}") {
        val sessionId = path("sessionId")
        synchronized(world) {
            val key = world.sessions.keySet().firstOrNull {
                world.sessions.getJSONObject(it).let { s -> s.optString("id") == sessionId && s.optString("userId") == userId }
            } ?: notFound("Сеанс не найден")
            world.sessions.remove(key)
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    api(server, Put, "/api/v1/me/password") {
        synchronized(world) {
            if (!world.checkPassword(user, body.optString("currentPassword"))) {
                throw ApiError(403, "Неверный текущий пароль", "invalid_credentials")
            }
            val next = body.optString("newPassword")
            if (next.length < 8) badRequest("Пароль должен быть не короче 8 символов", "weak_password")
            requireSecurityToken(world, user, body.text("securityToken"), "change_password")
            world.setPassword(user, next)
            world.sessions.keySet().toList().filter { it != token && world.sessions.getJSONObject(it).optString("userId") == userId }
                .forEach { world.sessions.remove(it) }
        }
        JSONObject().put("ok", true)
    }

    for (method in listOf(Put, Patch, Post)) {
        api(server, method, "/api/v1/me/profile") {
            synchronized(world) {
                val record = user
                body.optString("displayName").trim().takeIf { it.isNotEmpty() }?.let { record.put("displayName", it) }
                if (body.has("bio")) record.put("bio", body.optString("bio").trim())
                if (body.has("allowNonContactCalls")) record.put("allowNonContactCalls", body.optBoolean("allowNonContactCalls"))
                if (body.has("allowContentCopy")) record.put("allowContentCopy", body.optBoolean("allowContentCopy"))
                if (body.has("birthDate")) record.put("birthDate", body.opt("birthDate"))
                if (body.has("showSubscriptions")) record.put("showSubscriptions", body.optBoolean("showSubscriptions"))
                body.optJSONObject("profileLinks")?.let { record.put("profileLinks", it) }
                body.optJSONObject("dating")?.let { dating ->
                    record.put("dating", JSONObject(dating.toString()).put("consentVersion", body.optString("datingConsentVersion")))
                }
                world.changed()
                userReply(views.user(record, userId))
            }.also { profileChanged(server, userId) }
        }
        api(server, method, "/api/v1/me/privacy") {
            synchronized(world) {
                for (key in listOf("globalSearchVisible", "allowNonContactCalls", "allowContentCopy")) {
                    if (body.has(key)) user.put(key, body.optBoolean(key))
                }
                if (body.has("externalMentions")) user.put("externalMentions", body.optString("externalMentions"))
                if (body.has("searchVisible")) user.put("globalSearchVisible", body.optBoolean("searchVisible"))
                world.changed()
                userReply(views.user(user, userId))
            }
        }
        api(server, method, "/api/v1/me/gender") {
            synchronized(world) {
                val gender = body.optString("gender")
                if (gender !in setOf("male", "female", "unspecified")) badRequest("Недопустимый пол", "invalid_gender")
                user.put("gender", gender)
                world.changed()
                userReply(views.user(user, userId))
            }
        }
    }

    api(server, Post, "/api/v1/me/avatars", multipart = true) {
        val upload = receiveUpload(this)
        synchronized(world) {
            val ids = user.arr("avatarIds")
            if (ids.length() >= AVATAR_LIMIT) throw ApiError(409, "Можно хранить не больше $AVATAR_LIMIT аватаров", "avatar_limit")
            upload.put("public", true)
            ids.put(upload.getString("id"))
            user.put("avatarAttachmentId", upload.getString("id"))
            world.changed()
            userReply(views.user(user, userId))
        }.also { profileChanged(server, userId) }
    }

    api(server, Get, "/api/v1/me/avatars") { synchronized(world) { avatarGallery(server, user) } }

    for (method in listOf(Put, Delete)) {
        api(server, method, "/api/v1/me/avatar") {
            synchronized(world) {
                if (method == Delete) user.remove("avatarAttachmentId")
                else {
                    val id = body.text("avatarId")
                    if (id !in user.arr("avatarIds").stringList()) notFound("Аватар не найден")
                    user.put("avatarAttachmentId", id)
                }
                world.changed()
                userReply(views.user(user, userId))
            }.also { profileChanged(server, userId) }
        }
    }

    api(server, Delete, "/api/v1/me/avatars/{avatarId}") {
        val id = path("avatarId")
        synchronized(world) {
            val ids = user.arr("avatarIds").stringList()
            if (id !in ids) notFound("Аватар не найден")
            user.put("avatarIds", JSONArray(ids - id))
            if (user.optString("avatarAttachmentId") == id) user.remove("avatarAttachmentId")
            world.changed()
            userReply(views.user(user, userId))
        }.also { profileChanged(server, userId) }
    }

    api(server, Get, "/api/v1/me/security") {
        val security = synchronized(world) { securityOf(user)?.let { JSONObject(it.toString()) } }
        JSONObject().put("configured", security != null).put("secondaryEmail", security?.text("email")?.let(::maskEmail).orEmpty())
            .put("pinConfigured", security != null).put("recoveryEnabled", security != null)
            .put("updatedAt", security?.text("updatedAt") ?: JSONObject.NULL)
    }

    api(server, Get, "/api/v1/me/passkeys") { JSONObject().put("items", JSONArray()) }

    api(server, Delete, "/api/v1/me/sessions") {
        synchronized(world) {
            if (!world.checkPassword(user, body.text("password"))) throw ApiError(403, "Неверный пароль", "invalid_credentials")
            requireSecurityToken(world, user, body.text("securityToken"), "revoke_sessions")
            world.sessions.keySet().toList().filter { it != token && world.sessions.getJSONObject(it).optString("userId") == userId }
                .forEach { world.sessions.remove(it) }
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    api(server, Put, "/api/v1/contacts/profile-phone") {
        synchronized(world) {
            user.put("contactPhoneHashes", body.optJSONArray("phoneHashes") ?: JSONArray()).put("contactRevision", body.optLong("revision"))
            world.changed()
        }
        JSONObject().put("ok", true).put("revision", body.optLong("revision"))
    }

    api(server, Post, "/api/v1/reports") {
        synchronized(world) {
            val id = newId()
            world.root("reports").put(id, JSONObject(body.toString()).put("id", id).put("reporterId", userId).put("createdAt", now()).put("status", "received"))
            world.changed()
            JSONObject().put("id", id).put("status", "received")
        }
    }

    api(server, Get, "/api/v1/users/{userId}/profile") {
        synchronized(world) {
            val target = world.userById(path("userId")) ?: notFound("Пользователь не найден")
            JSONObject()
                .put("user", views.user(target, userId))
                .put("avatars", avatarGallery(server, target).getJSONArray("items"))
                // The confirmed number is shown to its owner only.
                .put("contactPhone", target.optString("phone").takeIf { target.getString("id") == userId && it.isNotBlank() } ?: JSONObject.NULL)
        }
    }

    api(server, Get, "/api/v1/users/by-handle/{handle}") {
        synchronized(world) {
            val target = world.userByHandle(path("handle")) ?: notFound("Пользователь не найден")
            userReply(views.user(target, userId))
        }
    }

    api(server, Get, "/api/v1/users/search") {
        val q = query("q") ?: query("query") ?: ""
        synchronized(world) { JSONObject().put("items", JSONArray(searchUsers(world, q, userId).map { views.user(it, userId) })) }
    }

    api(server, Get, "/api/v1/users") {
        synchronized(world) {
            JSONObject().put("items", JSONArray(world.users.objects()
                .filter { it.getString("id") != userId && it.optBoolean("globalSearchVisible", true) }
                .sortedBy { it.optString("displayName").lowercase() }
                .map { views.user(it, userId) }))
        }
    }

    // ---- phone confirmation (replacement for the outside sign-in services) ----------------

    api(server, Get, "/api/v1/phone-verification/methods", authenticated = false) {
        JSONObject()
            .put("enabled", true)
            .put("phoneRegistrationAllowed", true)
            .put("phoneRequiredForRegistration", true)
            .put("methods", JSONArray(PROVIDERS))
            .put("accountPhoneLinkingEnabled", true)
            .put("accountPhoneChangeEnabled", true)
            .put("accountPhoneLinkingMethods", JSONArray(PROVIDERS.map { it.getString("id") }))
            .put("accountPhoneChangeMethods", JSONArray(PROVIDERS.map { it.getString("id") }))
    }

    /** A phone confirmation on the stand-in's page; [userId] binds it to an account (linking or changing its number). */
    fun startVerification(body: JSONObject, defaultProvider: String, userId: String?): JSONObject {
        val provider = body.text("provider").ifBlank { body.text("method") }.ifBlank { defaultProvider }
        if (PROVIDERS.none { it.getString("id") == provider }) badRequest("Способ подтверждения недоступен", "provider_unavailable")
        val phone = World.normalizePhone(body.text("phone"))
        if (phone.isEmpty()) badRequest("Укажите номер телефона", "invalid_phone")
        return synchronized(world) {
            val id = newId()
            val record = JSONObject()
                .put("id", id)
                .put("provider", provider)
                .put("phone", phone)
                .put("status", "pending")
                .put("createdAt", now())
                .put("expiresAt", Instant.now().plusSeconds(900).toString())
            userId?.let { record.put("userId", it) }
            world.verifications.put(id, record)
            world.changed()
            JSONObject()
                .put("id", id)
                .put("delivery", "provider")
                .put("maskedPhone", maskPhone(phone))
                .put("expiresAt", record.getString("expiresAt"))
                .put("method", provider)
                .put("verificationMode", "poll")
                .put("actionUrl", phonePageUrl(server, id))
        }
    }

    for (path in listOf("/api/v1/phone-verification/provider/start", "/api/v1/phone-verification/provider/mobile-id/start")) {
        api(server, Post, path, authenticated = false) {
            startVerification(body, if (path.contains("mobile-id")) "mts_id" else "", null)
        }
    }

    // Linking or changing the account's number: password, then the same phone page, then completion.
    for (kind in listOf("verification", "change")) {
        api(server, Post, "/api/v1/me/phone/$kind/start") {
            synchronized(world) {
                if (!world.checkPassword(user, body.text("password"))) throw ApiError(403, "Неверный пароль", "invalid_credentials")
                val phone = World.normalizePhone(body.text("phone"))
                if (world.users.objects().any { it.optString("phone") == phone && it.getString("id") != userId }) {
                    throw ApiError(409, "Этот номер уже связан с другим профилем ПалКонт", "identity_conflict")
                }
            }
            startVerification(body, "", userId)
        }
        api(server, Post, "/api/v1/me/phone/$kind/complete") {
            synchronized(world) {
                if (!world.checkPassword(user, body.text("password"))) throw ApiError(403, "Неверный пароль", "invalid_credentials")
                val proof = body.text("verificationProof")
                val verification = world.verifications.objects().firstOrNull { proof.isNotBlank() && it.optString("verificationToken") == proof }
                    ?.takeIf { it.text("userId") == userId && it.optString("status") == "verified" && Instant.parse(it.getString("tokenExpiresAt")).isAfter(Instant.now()) }
                    ?: throw ApiError(410, "Подтверждение номера истекло. Начните заново.", "verification_expired")
                user.put("phone", verification.getString("phone"))
                verification.put("status", "consumed")
                world.changed()
                userReply(views.user(user, userId))
            }
        }
    }

    // Protected actions need a code from the backup e-mail and the PIN once security is set up
    // (AccountExtraRoutes); before that no code is asked for.
    api(server, Post, "/api/v1/me/security/action/start") {
        synchronized(world) {
            if (!world.checkPassword(user, body.text("password"))) throw ApiError(403, "Неверный пароль", "invalid_credentials")
            securityOf(user)?.let { securityChallenge(world, userId, body.text("action"), it.getString("email")) }
        } ?: JSONObject().put("id", newId()).put("required", false).put("action", body.text("action"))
            .put("expiresAt", Instant.now().plusSeconds(600).toString())
    }

    api(server, Post, "/api/v1/phone-verification/provider/mobile-id/sms", authenticated = false) {
        // Mobile ID confirms on the page as well; a code typed in the app is accepted as given.
        val code = body.optString("code")
        if (!Regex("[0-9]{4,8}").matches(code)) JSONObject().put("accepted", false).put("errorCode", "invalid_code")
        else JSONObject().put("accepted", true)
    }

    api(server, Get, "/api/v1/phone-verification/status", authenticated = false) {
        val id = query("id") ?: query("challengeId") ?: badRequest("Нет id")
        synchronized(world) {
            val record = world.verifications.optJSONObject(id) ?: notFound("Запрос не найден")
            val expired = Instant.parse(record.getString("expiresAt")).isBefore(Instant.now())
            when {
                record.optString("status") == "verified" -> JSONObject()
                    .put("status", "verified")
                    .put("verified", true)
                    .put("verificationToken", record.getString("verificationToken"))
                    .put("expiresAt", record.getString("tokenExpiresAt"))
                record.optString("status") == "consumed" -> JSONObject().put("status", "consumed")
                expired -> JSONObject().put("status", "expired")
                else -> JSONObject().put("status", "provider_pending")
                    .also { if (record.optString("provider") == "mts_id") it.put("mobileIdStep", "push") }
            }
        }
    }
}

fun pageRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    get("/standin/phone/{id}") {
        val id = call.parameters["id"].orEmpty()
        val record = synchronized(world) { world.verifications.optJSONObject(id)?.let { JSONObject(it.toString()) } }
        val html = when {
            record == null -> page("Запрос не найден", "<p>Такого запроса на подтверждение нет.</p>")
            record.optString("status") != "pending" -> page("Номер подтверждён", "<p>Вернитесь в приложение.</p>")
            else -> page(
                "Подтверждение номера",
                "<p>Стенд (не настоящий сервис): подтвердите, что номер <b>${maskPhone(record.getString("phone"))}</b> ваш.</p>" +
                    "<form method=\"post\" action=\"/standin/phone/$id\"><button type=\"submit\">Подтвердить номер</button></form>",
            )
        }
        call.respondText(html, ContentType.Text.Html)
    }
    post("/standin/phone/{id}") {
        val id = call.parameters["id"].orEmpty()
        runCatching { call.receiveParameters() }
        val confirmed = synchronized(world) {
            val record = world.verifications.optJSONObject(id)
            if (record != null && record.optString("status") == "pending" &&
                Instant.parse(record.getString("expiresAt")).isAfter(Instant.now())
            ) {
                record.put("status", "verified")
                    .put("verificationToken", randomToken(32))
                    .put("tokenExpiresAt", Instant.now().plusSeconds(1800).toString())
                world.changed()
                true
            } else false
        }
        call.respondText(
            if (confirmed) page("Номер подтверждён", "<p>Готово. Вернитесь в приложение: проверка завершится сама.</p>")
            else page("Запрос не действует", "<p>Запрос истёк или уже использован. Начните заново в приложении.</p>"),
            ContentType.Text.Html,
        )
    }
}

private fun page(title: String, body: String) =
    "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>$title</title></head>" +
        "<body style=\"font-family:sans-serif;max-width:32em;margin:3em auto\"><h1>$title</h1>$body</body></html>"

private fun phonePageUrl(server: StandInServer, id: String): String =
    if (server.pagePort == 443) "https://localhost/standin/phone/$id" else "https://localhost:${server.pagePort}/standin/phone/$id"

private const val AVATAR_LIMIT = 10

fun avatarGallery(server: StandInServer, user: JSONObject): JSONObject {
    val items = user.optJSONArray("avatarIds")?.stringList().orEmpty().mapNotNull { server.world.attachment(it) }
        .map { server.views.avatar(it) }
    return JSONObject()
        .put("items", JSONArray(items))
        .put("default", JSONObject().put("kind", "default"))
        .put("activeAvatarId", user.opt("avatarAttachmentId") ?: JSONObject.NULL)
        .put("count", items.size)
        .put("limit", AVATAR_LIMIT)
}

fun maskPhone(phone: String): String =
    if (phone.length < 6) phone else phone.take(2) + " *** ***-" + phone.takeLast(4).chunked(2).joinToString("-")

fun searchUsers(world: World, query: String, viewerId: String): List<JSONObject> {
    val q = query.trim().removePrefix("@").lowercase()
    if (q.isEmpty()) return emptyList()
    return world.users.objects().filter {
        it.getString("id") != viewerId && (
            it.optString("handle").lowercase().contains(q) ||
                (it.optBoolean("globalSearchVisible", true) && it.optString("displayName").lowercase().contains(q))
            )
    }.take(50)
}

/** Tells everyone who shares a conversation with [userId] that the profile changed. */
fun profileChanged(server: StandInServer, userId: String) {
    val world = server.world
    val contacts = synchronized(world) {
        world.conversationsOf(userId).flatMap { world.memberIds(it) }.distinct()
    }
    contacts.forEach { server.live.publish(it, JSONObject().put("type", "profile.changed").put("userId", userId)) }
}
