// Stand-in (not part of the product): account security of the stand-in server (backup e-mail and
// PIN, codes for protected actions), access recovery by e-mail, and the passkey option calls.
// E-mail leaves nothing: codes land in the stand-in's own loopback "mailbox" page
// (https://localhost/standin/email/<address>) in place of an outside mail service. Passkey
// credentials are not verified here (no authenticator exists on this machine), so completing a
// passkey sign-in or registration is refused. Also: previews of shared message links.
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private const val CODE_LENGTH = 6
private const val CODE_ATTEMPTS = 5

/** The account's security record (backup e-mail, PIN), or null when it is not set up. */
fun securityOf(user: JSONObject): JSONObject? = user.optJSONObject("security")

/**
 * With security set up, [action] needs a fresh token from a confirmed protected action (used once);
 * without it no token is asked for.
 */
fun requireSecurityToken(world: World, user: JSONObject, securityToken: String, action: String) {
    securityOf(user) ?: return
    val tokens = world.root("securityTokens")
    tokens.optJSONObject(securityToken)?.takeIf {
        securityToken.isNotBlank() && it.text("userId") == user.getString("id") && it.text("action") == action &&
            Instant.parse(it.getString("expiresAt")).isAfter(Instant.now())
    } ?: throw ApiError(403, "Подтвердите действие кодом из письма и PIN-кодом", "security_confirmation_required")
    tokens.remove(securityToken)
    world.changed()
}

/** A code "sent" to [address]: kept in the stand-in's mailbox page for that address. */
fun sendEmailCode(world: World, address: String, subject: String): String {
    val random = SecureRandom()
    val code = (1..CODE_LENGTH).joinToString("") { random.nextInt(10).toString() }
    world.root("emailOutbox").arr(address.trim().lowercase())
        .put(JSONObject().put("subject", subject).put("code", code).put("sentAt", now()))
    world.changed()
    return code
}

/** A security challenge whose code went to [email]; [answer] is what the client's parser reads. */
fun securityChallenge(world: World, userId: String, action: String, email: String, extra: JSONObject = JSONObject()): JSONObject {
    val id = newId()
    val code = sendEmailCode(world, email, if (action == "security_setup") "Код для настройки защиты" else "Код подтверждения действия")
    val record = JSONObject(extra.toString())
        .put("id", id).put("userId", userId).put("action", action).put("email", email)
        .put("code", code).put("attempts", 0)
        .put("expiresAt", Instant.now().plusSeconds(600).toString())
    world.root("securityChallenges").put(id, record)
    world.changed()
    return JSONObject().put("id", id).put("required", true).put("action", action)
        .put("maskedEmail", maskEmail(email)).put("expiresAt", record.getString("expiresAt")).put("codeLength", CODE_LENGTH)
}

fun maskEmail(email: String): String {
    val name = email.substringBefore('@')
    return name.take(1) + "***@" + email.substringAfter('@', "")
}

fun accountExtraRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    fun challenges() = world.root("securityChallenges")

    /** The open challenge of this user for one of [actions], checked against the code typed in. */
    fun Request.answeredChallenge(actions: Set<String>?): JSONObject {
        val challenge = challenges().optJSONObject(body.text("challengeId"))
            ?.takeIf { it.text("userId") == userId && (actions == null || it.text("action") in actions) }
            ?: notFound("Запрос подтверждения не найден")
        if (Instant.parse(challenge.getString("expiresAt")).isBefore(Instant.now()) || challenge.optInt("attempts") >= CODE_ATTEMPTS) {
            challenges().remove(challenge.getString("id"))
            world.changed()
            throw ApiError(410, "Код больше не действует. Запросите новый.", "code_expired")
        }
        if (!MessageDigest.isEqual(challenge.getString("code").toByteArray(), body.text("code").trim().toByteArray())) {
            challenge.put("attempts", challenge.optInt("attempts") + 1)
            world.changed()
            throw ApiError(400, "Неверный код", "invalid_code")
        }
        return challenge
    }

    api(server, Post, "/api/v1/me/security/setup/start") {
        synchronized(world) {
            if (!world.checkPassword(user, body.text("password"))) throw ApiError(403, "Неверный пароль", "invalid_credentials")
            val email = body.text("backupEmail").trim()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) badRequest("Проверьте адрес почты", "invalid_email")
            securityChallenge(world, userId, "security_setup", email)
        }
    }

    api(server, Post, "/api/v1/me/security/setup/confirm") {
        synchronized(world) {
            val challenge = answeredChallenge(setOf("security_setup"))
            val pin = body.text("pin")
            if (!Regex("[0-9]{4,8}").matches(pin)) badRequest("PIN-код — от 4 до 8 цифр", "invalid_pin")
            val salt = randomToken(16)
            user.put(
                "security",
                JSONObject().put("email", challenge.getString("email")).put("pinSalt", salt)
                    .put("pinHash", World.hashPassword(pin, salt)).put("updatedAt", now()),
            )
            challenges().remove(challenge.getString("id"))
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    api(server, Post, "/api/v1/me/security/action/confirm") {
        synchronized(world) {
            val challenge = answeredChallenge(null)
            val security = securityOf(user) ?: notFound("Защита не настроена")
            if (!MessageDigest.isEqual(World.hashPassword(body.text("pin"), security.getString("pinSalt")).toByteArray(), security.getString("pinHash").toByteArray())) {
                challenge.put("attempts", challenge.optInt("attempts") + 1)
                world.changed()
                throw ApiError(400, "Неверный PIN-код", "invalid_pin")
            }
            challenges().remove(challenge.getString("id"))
            val token = randomToken(32)
            world.root("securityTokens").put(
                token,
                JSONObject().put("userId", userId).put("action", challenge.getString("action"))
                    .put("expiresAt", Instant.now().plusSeconds(600).toString()),
            )
            world.changed()
            JSONObject().put("securityToken", token)
        }
    }

    api(server, Delete, "/api/v1/me/security") {
        synchronized(world) {
            if (!world.checkPassword(user, body.text("password"))) throw ApiError(403, "Неверный пароль", "invalid_credentials")
            securityOf(user) ?: notFound("Защита не настроена")
            requireSecurityToken(world, user, body.text("securityToken"), "security_settings")
            user.remove("security")
            world.changed()
        }
        JSONObject().put("ok", true)
    }

    // ---- access recovery by the backup e-mail ----------------------------------------------

    api(server, Post, "/api/v1/auth/recovery/start", authenticated = false) {
        if (body.text("contactType") != "email") {
            throw ApiError(400, "На стенде номер подтверждается на странице подтверждения номера", "recovery_method_unavailable")
        }
        synchronized(world) {
            val owner = world.userByHandle(body.text("handle"))
            val email = owner?.let(::securityOf)?.text("email").orEmpty()
            // The same answer whether or not the pair exists; only a real pair gets a letter.
            val id = newId()
            val record = JSONObject().put("id", id).put("kind", "email").put("status", "pending")
                .put("createdAt", now()).put("expiresAt", Instant.now().plusSeconds(900).toString()).put("attempts", 0)
            if (owner != null && email.isNotBlank() && email.equals(body.text("contact").trim(), true)) {
                record.put("userId", owner.getString("id")).put("code", sendEmailCode(world, email, "Код для восстановления доступа"))
            }
            world.verifications.put(id, record)
            world.changed()
            JSONObject().put("id", id).put("contactType", "email").put("delivery", "email")
                .put("maskedContact", maskEmail(body.text("contact").trim())).put("expiresAt", record.getString("expiresAt"))
                .put("codeLength", CODE_LENGTH)
        }
    }

    api(server, Post, "/api/v1/email-verification/confirm", authenticated = false) {
        synchronized(world) {
            val record = world.verifications.optJSONObject(body.text("challengeId"))?.takeIf { it.text("kind") == "email" }
                ?: notFound("Запрос не найден")
            if (record.optString("status") != "pending" || Instant.parse(record.getString("expiresAt")).isBefore(Instant.now()) ||
                record.optInt("attempts") >= CODE_ATTEMPTS
            ) throw ApiError(410, "Код больше не действует. Запросите новый.", "code_expired")
            if (record.text("code").isEmpty() || !MessageDigest.isEqual(record.text("code").toByteArray(), body.text("code").trim().toByteArray())) {
                record.put("attempts", record.optInt("attempts") + 1)
                world.changed()
                throw ApiError(400, "Неверный код", "invalid_code")
            }
            record.put("status", "verified").put("verificationToken", randomToken(32))
                .put("tokenExpiresAt", Instant.now().plusSeconds(1800).toString())
            world.changed()
            JSONObject().put("verified", true).put("verificationToken", record.getString("verificationToken"))
                .put("expiresAt", record.getString("tokenExpiresAt"))
        }
    }

    // ---- passkeys: options with a fresh challenge; no authenticator exists to complete them -----

    fun passkeyChallenge(userId: String?, kind: String): String = synchronized(world) {
        val challenge = randomToken(32)
        world.root("passkeyChallenges").put(
            challenge,
            JSONObject().put("kind", kind).put("userId", userId ?: JSONObject.NULL).put("expiresAt", Instant.now().plusSeconds(300).toString()),
        )
        world.changed()
        challenge
    }

    api(server, Get, "/api/v1/auth/passkey/capabilities", authenticated = false) { JSONObject().put("enabled", true) }

    api(server, Post, "/api/v1/auth/passkey/options", authenticated = false) {
        JSONObject().put("challenge", passkeyChallenge(null, "login")).put("rpId", "api.example").put("timeout", 300_000)
            .put("userVerification", "required").put("allowCredentials", JSONArray())
    }

    api(server, Post, "/api/v1/me/passkeys/register/options") {
        val owner = user
        JSONObject()
            .put("challenge", passkeyChallenge(userId, "register"))
            .put("rp", JSONObject().put("id", "api.example").put("name", "ПалКонт (стенд)"))
            .put("user", JSONObject().put("id", java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(userId.toByteArray()))
                .put("name", owner.optString("handle")).put("displayName", owner.optString("displayName")))
            .put("pubKeyCredParams", JSONArray().put(JSONObject().put("type", "public-key").put("alg", -7)).put(JSONObject().put("type", "public-key").put("alg", -257)))
            .put("timeout", 300_000)
            .put("attestation", "none")
            .put("authenticatorSelection", JSONObject().put("residentKey", "required").put("userVerification", "required"))
            .put("excludeCredentials", JSONArray())
    }

    for (path in listOf("/api/v1/auth/passkey/complete", "/api/v1/me/passkeys/register/complete")) {
        api(server, Post, path, authenticated = path.startsWith("/api/v1/me/")) {
            throw ApiError(400, "Стенд не проверяет ключи доступа", "passkey_unavailable")
        }
    }

    api(server, Post, "/api/v1/me/passkeys/{passkeyId}/revoke") { notFound("Ключ доступа не найден") }

    // ---- a shared link to a message: members, and anyone for a public space, see its preview ----

    api(server, Get, "/api/v1/message-links/{conversationId}/{messageId}") {
        synchronized(world) {
            val conversation = world.conversation(path("conversationId"))
                ?.takeIf { world.memberOf(it, userId) != null || it.has("publicHandle") } ?: notFound("Сообщение недоступно")
            val id = conversation.getString("id")
            val message = world.visibleMessages(id, viewerId = userId).firstOrNull { it.getString("id") == path("messageId") }
                ?: notFound("Сообщение недоступно")
            val view = views.conversation(conversation, userId)
            if (world.memberOf(conversation, userId) == null) view.put("role", "guest").put("canPost", false)
            JSONObject().put("conversation", view).put("message", views.message(message, userId))
                .put("messageConversationId", id).put("messageId", message.getString("id"))
        }
    }

    // ---- the stand-in's mailbox page (in place of an outside mail service) ------------------

    get("/standin/email/{address}") {
        val address = call.parameters["address"].orEmpty().trim().lowercase()
        val letters = synchronized(world) { world.root("emailOutbox").optJSONArray(address)?.objects().orEmpty().map { JSONObject(it.toString()) } }
        val rows = letters.reversed().joinToString("") {
            "<li>${it.optString("sentAt")} — ${it.optString("subject")}: <code>${it.optString("code")}</code></li>"
        }
        call.respondText(
            "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>Почта стенда</title></head>" +
                "<body style=\"font-family:sans-serif;max-width:32em;margin:3em auto\"><h1>Письма для ${address.replace("<", "&lt;")}</h1>" +
                "<p>Стенд (не настоящая почта).</p><ul>${rows.ifEmpty { "<li>Писем нет</li>" }}</ul></body></html>",
            ContentType.Text.Html,
        )
    }
}
