// Stand-in (not part of the product): sign-in confirmed on another device (by handle or by QR
// device link). The approving device signs the server's signing input with its transport device
// key; the stand-in server checks that signature against the key its session was opened with.
package standin

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.server.routing.Route
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

/**
 * Registers the device-approval endpoints over one shared map of challenges in the world, changing
 * it only inside synchronized(world) and then calling world.changed(). The options call creates a
 * pending challenge that lasts five minutes, holding a poll token, a QR secret and the requesting
 * device's key, and sends a requested event to the owning user when one is known. Scan binds a QR
 * challenge to the caller. Decision either checks the Ed25519 signature against the caller's
 * session key and opens a session for the requesting device, or marks the challenge denied. Status
 * lets the requester poll with its poll token and hands out the session token once, after which
 * the challenge is consumed; Delete cancels a pending challenge and notifies its user.
 */
fun deviceApprovalRoutes(route: Route, server: StandInServer) = with(route) {
    val world = server.world
    fun challenges() = world.root("deviceApprovals")

    fun requested(challenge: JSONObject) = JSONObject()
        .put("type", "device_approval.requested")
        .put("challengeId", challenge.getString("id"))
        .put("signingInput", challenge.getString("signingInput"))
        .put("requestingDeviceName", challenge.optString("deviceName"))
        .put("platform", "windows")
        .put("expiresAt", challenge.getString("expiresAt"))

    fun decided(userId: String, challengeId: String, status: String) = server.live.publish(
        userId,
        JSONObject().put("type", "device_approval.decided").put("challengeId", challengeId).put("status", status)
            .put("approved", status == "approved"),
    )

    fun expired(challenge: JSONObject) = Instant.parse(challenge.getString("expiresAt")).isBefore(Instant.now())

    api(server, Get, "/api/v1/auth/device-approval/capabilities", authenticated = false) {
        JSONObject().put("enabled", true).put("qr", true)
    }

    api(server, Post, "/api/v1/auth/device-approval/options", authenticated = false) {
        val device = server.assertionPayload(call) ?: JSONObject()
        val qr = body.optBoolean("qr")
        val challenge = synchronized(world) {
            val user = if (qr) null else world.userByLogin(body.text("login")) ?: notFound("Пользователь не найден")
            val id = newId()
            val expiresAt = Instant.now().plusSeconds(300).toString()
            val signingInput = "drabenor.standin.device-approval.v1\n$id\n${device.optString("installationId")}\n$expiresAt"
            JSONObject()
                .put("id", id)
                .put("pollToken", randomToken(32))
                .put("code", randomToken(32))
                .put("userId", user?.getString("id") ?: JSONObject.NULL)
                .put("status", "pending")
                .put("expiresAt", expiresAt)
                .put("signingInput", Base64.getEncoder().encodeToString(signingInput.toByteArray()))
                .put("deviceName", "Компьютер (стенд)")
                .put("installationId", device.optString("installationId"))
                .put("publicKey", device.optString("publicKey"))
                .also { challenges().put(id, it); world.changed() }
        }
        challenge.text("userId").takeIf { it.isNotBlank() }?.let { server.live.publish(it, requested(challenge)) }
        JSONObject()
            .put("challengeId", challenge.getString("id"))
            .put("pollToken", challenge.getString("pollToken"))
            .put("expiresAt", challenge.getString("expiresAt"))
            .also { if (qr) it.put("qrPayload", "palcont://device-link/v1/${challenge.getString("id")}/${challenge.getString("code")}") }
    }

    api(server, Post, "/api/v1/me/device-approvals/scan") {
        val code = body.text("payload").ifBlank { body.text("code") }.trim()
        val (id, secret) = Regex("^palcont://device-link/v1/([0-9a-f-]{36})/([A-Za-z0-9_-]{43})$").matchEntire(code)
            ?.let { it.groupValues[1] to it.groupValues[2] } ?: (null to code)
        val challenge = synchronized(world) {
            val found = challenges().objects().firstOrNull {
                (id == null || it.getString("id") == id) && MessageDigest.isEqual(it.getString("code").toByteArray(), secret.toByteArray())
            } ?: notFound("Код входа не найден")
            if (expired(found) || found.optString("status") != "pending") throw ApiError(410, "Код входа больше не действует", "device_approval_expired")
            if (found.text("userId").isNotBlank() && found.text("userId") != userId) forbidden()
            found.put("userId", userId)
            world.changed()
            JSONObject(found.toString())
        }
        server.live.publish(userId, requested(challenge))
        JSONObject().put("challengeId", challenge.getString("id"))
    }

    api(server, Post, "/api/v1/me/device-approvals/decision") {
        val approve = body.optBoolean("approve")
        val challengeId = body.text("challengeId")
        val status = synchronized(world) {
            val challenge = challenges().optJSONObject(challengeId)?.takeIf { it.text("userId") == userId } ?: notFound("Запрос входа не найден")
            if (expired(challenge) || challenge.optString("status") != "pending") {
                throw ApiError(410, "Запрос входа больше не действует", "device_approval_expired")
            }
            if (approve) {
                val deviceKey = world.sessions.optJSONObject(token)?.text("publicKey").orEmpty()
                if (!verifies(deviceKey, challenge.getString("signingInput"), body.text("signature"))) {
                    throw ApiError(403, "Подпись устройства не подтверждена", "invalid_device_signature")
                }
                val sessionToken = world.openSession(user, challenge.optString("installationId"), challenge.optString("publicKey"))
                challenge.put("status", "approved").put("sessionToken", sessionToken)
            } else {
                challenge.put("status", "denied")
            }
            world.changed()
            challenge.getString("status")
        }
        decided(userId, challengeId, status)
        JSONObject().put("status", status)
    }

    for (method in listOf(Post, Delete)) {
        api(server, method, "/api/v1/auth/device-approval/status", authenticated = false) {
            val challengeId = body.text("challengeId")
            var cancelledFor: String? = null
            val reply = synchronized(world) {
                val challenge = challenges().optJSONObject(challengeId)
                    ?.takeIf { MessageDigest.isEqual(it.getString("pollToken").toByteArray(), body.text("pollToken").toByteArray()) }
                    ?: notFound("Запрос входа не найден")
                when {
                    method == Delete -> {
                        if (challenge.optString("status") == "pending") {
                            challenge.put("status", "cancelled")
                            cancelledFor = challenge.text("userId").ifBlank { null }
                        }
                        JSONObject().put("status", challenge.getString("status"))
                    }
                    challenge.optString("status") == "approved" -> {
                        val sessionToken = challenge.optString("sessionToken").ifBlank { throw ApiError(410, "Вход уже выполнен", "device_approval_consumed") }
                        challenge.remove("sessionToken")
                        challenge.put("status", "consumed")
                        val owner = world.userById(challenge.getString("userId")) ?: notFound()
                        JSONObject().put("status", "approved").put("token", sessionToken).put("user", views.user(owner, owner.getString("id")))
                    }
                    challenge.optString("status") == "pending" && expired(challenge) ->
                        throw ApiError(410, "Время подтверждения истекло", "device_approval_expired")
                    else -> JSONObject().put("status", challenge.getString("status"))
                }.also { world.changed() }
            }
            cancelledFor?.let { decided(it, challengeId, "cancelled") }
            reply
        }
    }
}

/** Ed25519 check of [signatureB64] over the bytes of [inputB64] with an X.509 public key (base64). */
private fun verifies(publicKeyB64: String, inputB64: String, signatureB64: String): Boolean = runCatching {
    val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)))
    Signature.getInstance("Ed25519").apply { initVerify(key); update(Base64.getDecoder().decode(inputB64)) }
        .verify(Base64.getDecoder().decode(signatureB64))
}.getOrDefault(false)
