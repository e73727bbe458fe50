package drabenor.windows.state

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.DrabeNorApiClient
import drabenor.windows.data.DrabeNorApiException
import drabenor.windows.data.parseAccountSecurityChallenge
import drabenor.windows.data.parseAvatarGallery
import drabenor.windows.data.parseSession
import drabenor.windows.data.parseStory
import drabenor.windows.data.parseUser
import drabenor.windows.model.PalAccountRecoveryChallenge
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalAccountSecurityStatus
import drabenor.windows.model.PalAvatarGallery
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.model.PalOutgoingDeviceApproval
import drabenor.windows.model.PalPasskey
import drabenor.windows.model.PalSession
import drabenor.windows.model.PalStory
import drabenor.windows.model.PalUser

/*
 * Account, security and sign-in requests the controller makes that have no member of their own in
 * DrabeNorApiClient. Signed-in requests go through the client's arkObject/arkArray bridge (the same
 * way the UI reads /api/v1/me/security and /api/v1/me/sessions); sign-in requests, which have no
 * token yet, are plain JSON posts on the client's own connection. Paths are those of
 * model/ArkEndpointCatalog.
 */

private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

private suspend fun DrabeNorApiClient.anonymousPost(path: String, body: JSONObject, method: String = "POST"): JSONObject =
    objectCall(
        Request.Builder()
            .url(baseUrl + requireArkPath(path))
            .method(method, body.toString().toRequestBody(JSON_TYPE))
            .build(),
    )

private fun JSONObject.items(vararg names: String): JSONArray =
    names.firstNotNullOfOrNull { optJSONArray(it) } ?: JSONArray()

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull(::optJSONObject)

/** A reply that carries the updated user, or else the user read again. */
private suspend fun DrabeNorApiClient.userAfter(token: String, reply: JSONObject): PalUser =
    reply.optJSONObject("user")?.let(::parseUser) ?: me(token)

// ---------------------------------------------------------------- sign-in without a session

internal suspend fun DrabeNorApiClient.requestDeviceApproval(login: String, qr: Boolean): PalOutgoingDeviceApproval {
    val json = anonymousPost("/api/v1/auth/device-approval/options", JSONObject().put("login", login).put("qr", qr))
    return PalOutgoingDeviceApproval(
        challengeId = json.getString("challengeId"),
        pollToken = json.getString("pollToken"),
        expiresAt = json.optString("expiresAt"),
        qrPayload = json.optString("qrPayload").takeIf(String::isNotBlank),
    )
}

/** Null while the other device has not decided; a denied request fails with status 403. */
internal suspend fun DrabeNorApiClient.deviceApprovalStatus(challenge: PalOutgoingDeviceApproval): PalSession? {
    val json = anonymousPost(
        "/api/v1/auth/device-approval/status",
        JSONObject().put("challengeId", challenge.challengeId).put("pollToken", challenge.pollToken),
    )
    return when (json.optString("status")) {
        "approved" -> parseSession(json)
        "denied" -> throw DrabeNorApiException("Вход отклонён на другом устройстве", 403, "device_approval_denied")
        else -> null
    }
}

internal suspend fun DrabeNorApiClient.passkeyLoginOptions(): String {
    val json = anonymousPost("/api/v1/auth/passkey/options", JSONObject())
    return (json.optJSONObject("options") ?: json).toString()
}

internal suspend fun DrabeNorApiClient.passkeyLogin(credential: String): PalSession =
    parseSession(anonymousPost("/api/v1/auth/passkey/complete", JSONObject().put("credential", JSONObject(credential))))

internal suspend fun DrabeNorApiClient.startAccountRecovery(handle: String, contactType: String, contact: String): PalAccountRecoveryChallenge {
    val json = anonymousPost(
        "/api/v1/auth/recovery/start",
        JSONObject().put("handle", handle).put("contactType", contactType).put("contact", contact),
    )
    return PalAccountRecoveryChallenge(
        id = json.getString("id"),
        contactType = json.optString("contactType", contactType),
        delivery = json.optString("delivery"),
        maskedContact = json.optString("maskedContact"),
        expiresAt = json.optString("expiresAt"),
        codeLength = json.optInt("codeLength", 6),
        callTo = json.optString("callTo").takeIf(String::isNotBlank),
        message = json.optString("message"),
    )
}

internal suspend fun DrabeNorApiClient.resetAccountPassword(verificationToken: String, password: String) {
    anonymousPost("/api/v1/auth/recovery/reset", JSONObject().put("verificationToken", verificationToken).put("password", password))
}

// ---------------------------------------------------------------- account security and devices

internal suspend fun DrabeNorApiClient.accountSecurity(token: String): PalAccountSecurityStatus {
    val json = arkObject(token, "/api/v1/me/security")
    return PalAccountSecurityStatus(
        configured = json.optBoolean("configured"),
        secondaryEmail = json.optString("secondaryEmail"),
        pinConfigured = json.optBoolean("pinConfigured"),
        recoveryEnabled = json.optBoolean("recoveryEnabled"),
        updatedAt = json.optString("updatedAt").takeIf(String::isNotBlank),
    )
}

internal suspend fun DrabeNorApiClient.startAccountSecuritySetup(token: String, backupEmail: String, password: String): PalAccountSecurityChallenge =
    parseAccountSecurityChallenge(
        arkObject(token, "/api/v1/me/security/setup/start", "POST", JSONObject().put("backupEmail", backupEmail).put("password", password)),
    )

internal suspend fun DrabeNorApiClient.confirmAccountSecuritySetup(token: String, challengeId: String, code: String, pin: String) {
    arkObject(token, "/api/v1/me/security/setup/confirm", "POST", JSONObject().put("challengeId", challengeId).put("code", code).put("pin", pin))
}

internal suspend fun DrabeNorApiClient.disableAccountSecurity(token: String, password: String, securityToken: String) {
    arkObject(token, "/api/v1/me/security", "DELETE", JSONObject().put("password", password).put("securityToken", securityToken))
}

internal suspend fun DrabeNorApiClient.changePassword(token: String, current: String, next: String, securityToken: String) {
    arkObject(
        token, "/api/v1/me/password", "PUT",
        JSONObject().put("currentPassword", current).put("newPassword", next).put("securityToken", securityToken),
    )
}

/** The list comes bare or under "sessions"/"items". */
internal suspend fun DrabeNorApiClient.deviceSessions(token: String): List<PalDeviceSession> {
    val text = String(arkBytes(token, "/api/v1/me/sessions"), Charsets.UTF_8).trim()
    val list = if (text.startsWith("[")) JSONArray(text) else JSONObject(text).items("sessions", "items")
    return list.objects().map { item ->
        PalDeviceSession(
            id = item.optString("id"),
            createdAt = item.optString("createdAt"),
            deviceId = item.optString("deviceId").takeIf(String::isNotBlank),
            platform = item.optString("platform"),
            deviceName = item.optString("deviceName", "Устройство"),
            lastSeenAt = item.optString("lastSeenAt").ifBlank { item.optString("lastActiveAt") }.takeIf(String::isNotBlank),
            current = item.optBoolean("current"),
        )
    }
}

internal suspend fun DrabeNorApiClient.revokeDeviceSession(token: String, id: String) {
    arkObject(token, "/api/v1/me/sessions/${pathSegment(id)}", "DELETE", JSONObject())
}

internal suspend fun DrabeNorApiClient.revokeOtherDeviceSessions(token: String, password: String, securityToken: String) {
    arkObject(token, "/api/v1/me/sessions", "DELETE", JSONObject().put("password", password).put("securityToken", securityToken))
}

internal suspend fun DrabeNorApiClient.approveDeviceLink(token: String, code: String): String =
    arkObject(token, "/api/v1/me/device-approvals/scan", "POST", JSONObject().put("code", code)).optString("challengeId")

// ---------------------------------------------------------------- passkeys

internal suspend fun DrabeNorApiClient.passkeys(token: String): List<PalPasskey> =
    arkObject(token, "/api/v1/me/passkeys").items("items", "passkeys").objects().map { item ->
        PalPasskey(
            id = item.optString("id"),
            name = item.optString("name", "Passkey"),
            createdAt = item.optString("createdAt"),
            lastUsedAt = item.optString("lastUsedAt").takeIf(String::isNotBlank),
        )
    }

internal suspend fun DrabeNorApiClient.passkeyRegistrationOptions(token: String): String {
    val json = arkObject(token, "/api/v1/me/passkeys/register/options", "POST", JSONObject())
    return (json.optJSONObject("options") ?: json).toString()
}

internal suspend fun DrabeNorApiClient.registerPasskey(token: String, credential: String) {
    arkObject(token, "/api/v1/me/passkeys/register/complete", "POST", JSONObject().put("credential", JSONObject(credential)))
}

internal suspend fun DrabeNorApiClient.revokePasskey(token: String, id: String, password: String) {
    arkObject(token, "/api/v1/me/passkeys/${pathSegment(id)}/revoke", "POST", JSONObject().put("password", password))
}

// ---------------------------------------------------------------- own profile

internal suspend fun DrabeNorApiClient.avatars(token: String): PalAvatarGallery =
    parseAvatarGallery(arkObject(token, "/api/v1/me/avatars"))

internal suspend fun DrabeNorApiClient.selectAvatar(token: String, avatarId: String): PalUser =
    userAfter(token, arkObject(token, "/api/v1/me/avatar", "PUT", JSONObject().put("avatarId", avatarId)))

internal suspend fun DrabeNorApiClient.deleteAvatar(token: String, avatarId: String): PalUser =
    userAfter(token, arkObject(token, "/api/v1/me/avatars/${pathSegment(avatarId)}", "DELETE", JSONObject()))

internal suspend fun DrabeNorApiClient.updateExternalMentions(token: String, mode: String): PalUser =
    userAfter(token, arkObject(token, "/api/v1/me/privacy", "PUT", JSONObject().put("externalMentions", mode)))

internal suspend fun DrabeNorApiClient.updateGlobalSearchVisibility(token: String, visible: Boolean): PalUser =
    userAfter(token, arkObject(token, "/api/v1/me/privacy", "PUT", JSONObject().put("globalSearchVisible", visible)))

// ---------------------------------------------------------------- content refreshed after (re)connecting

internal suspend fun DrabeNorApiClient.stories(token: String): List<PalStory> =
    arkObject(token, "/api/v1/stories").items("items", "stories").objects().map(::parseStory)

/** Returns the read position the server confirmed. */
internal suspend fun DrabeNorApiClient.markRead(token: String, conversationId: String, sequence: Long): Long =
    arkObject(token, "/api/v1/conversations/${pathSegment(conversationId)}/read", "POST", JSONObject().put("sequence", sequence))
        .optLong("sequence", sequence)

internal suspend fun DrabeNorApiClient.syncContactHashes(token: String, hashes: Set<String>, revision: Long) {
    arkObject(
        token, "/api/v1/contacts/profile-phone", "PUT",
        JSONObject().put("phoneHashes", JSONArray(hashes.sorted())).put("revision", revision),
    )
}

private fun pathSegment(value: String): String =
    java.net.URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
