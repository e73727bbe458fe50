/*
 * Validates a live-room grant taken from source and builds the JSON object that prepareGrant
 * returns. The endpoint, delivery mode, session id and token are checked first, and any failed
 * check throws. Permissions are then merged with the caller's device requests, and a role title
 * and label set made through DesktopI18n are added. Invite candidates are added last, one by one,
 * and only while the serialized grant stays within the size limit, so an oversized base grant is
 * rejected but a long invite list is trimmed.
 */
package drabenor.windows.live

import java.net.URI

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.localization.DesktopI18n
import drabenor.windows.model.PalUser

object PalLiveRoomLauncher {
    /**
     * 64 KiB. Both size checks compare the UTF-8 size of the serialized grant with this value
     * minus 1024, which is 64512 bytes.
     */
    private const val MAXIMUM_GRANT_BYTES = 64 * 1024

    internal fun prepareGrant(
        source: JSONObject,
        title: String,
        mode: String,
        initialMicrophone: Boolean = false,
        initialCamera: Boolean = false,
        inviteCandidates: List<PalUser> = emptyList(),
        participantInvitesEnabled: Boolean = true,
        canInviteParticipants: Boolean = false,
        canManageParticipantInvites: Boolean = false,
    ): JSONObject {
        // getString throws when endpoint is missing, and URI throws on malformed text.
        val endpoint = source.getString("endpoint").trim()
        val endpointUri = URI(endpoint)
        // Only a bare secure WebSocket address passes: scheme wss in any case, a non-blank host,
        // no user info, query or fragment, and an empty or single-slash path. A path such as /room
        // throws IllegalArgumentException.
        require(
            endpointUri.scheme.equals("wss", ignoreCase = true) &&
                !endpointUri.host.isNullOrBlank() &&
                endpointUri.userInfo == null &&
                endpointUri.query == null &&
                endpointUri.fragment == null &&
                (endpointUri.path.isNullOrBlank() || endpointUri.path == "/")
        )
        // An absent deliveryMode counts as webrtc, and any other value is rejected.
        val deliveryMode = source.optString("deliveryMode", "webrtc").trim()
        require(deliveryMode == "webrtc")
        val sessionId = source.getString("sessionId").trim()
        val token = source.getString("token").trim()
        // After trimming, sessionId must be 1 to 128 chars long and token 1 to 32768 chars long.
        require(sessionId.isNotBlank() && sessionId.length <= 128)
        require(token.isNotBlank() && token.length <= 32 * 1024)
        val permissions = source.optJSONObject("permissions") ?: JSONObject()
        // A flag in the nested permissions object wins. Otherwise the top-level flag of the same
        // name is used, and it is false when both are absent.
        val canPublishAudio = permissions.optBoolean("publishAudio", source.optBoolean("publishAudio"))
        val canPublishVideo = permissions.optBoolean("publishVideo", source.optBoolean("publishVideo"))
        // The grant stores this same array, so candidates added later are counted by the size
        // checks.
        val candidates = JSONArray()
        // Microphone and camera start on only when they are both requested and permitted. A blank
        // title falls back to a default, the title is cut to 300 chars and mode is cut to 64.
        val platformGrant = JSONObject()
            .put("sessionId", sessionId)
            .put("endpoint", endpoint)
            .put("token", token)
            .put("deliveryMode", deliveryMode)
            .put("role", roleTitle(source.optString("role", "viewer")))
            .put("mode", mode.take(64))
            .put("title", title.trim().ifBlank { "ПалЭфир" }.take(300))
            .put("rtl", DesktopI18n.language.rtl)
            .put("initialMicrophone", initialMicrophone && canPublishAudio)
            .put("initialCamera", initialCamera && canPublishVideo)
            .put("participantInvitesEnabled", participantInvitesEnabled)
            .put("canInviteParticipants", canInviteParticipants)
            .put("canManageParticipantInvites", canManageParticipantInvites)
            .put("inviteCandidates", candidates)
            .put(
                "permissions",
                JSONObject()
                    .put("publishAudio", canPublishAudio)
                    .put("publishVideo", canPublishVideo)
                    .put("shareScreen", permissions.optBoolean("shareScreen", source.optBoolean("shareScreen"))),
            )
            .put("labels", localizedLabels())
        // The grant without candidates must already fit, or the call throws.
        require(platformGrant.toString().toByteArray(Charsets.UTF_8).size <= MAXIMUM_GRANT_BYTES - 1024)
        // Candidates are deduplicated by id, keeping the first, and at most 500 are tried, with
        // each field cut to 80 chars. After a candidate is dropped the loop goes on, so a later,
        // smaller one can still fit.
        inviteCandidates
            .asSequence()
            .distinctBy { user -> user.id }
            .take(500)
            .forEach { user ->
                candidates.put(
                    JSONObject()
                        .put("id", user.id.take(80))
                        .put("displayName", user.displayName.take(80))
                        .put("handle", user.handle.take(80)),
                )
                // Drop the candidate again if it pushes the grant over the size limit.
                if (platformGrant.toString().toByteArray(Charsets.UTF_8).size > MAXIMUM_GRANT_BYTES - 1024) {
                    candidates.remove(candidates.length() - 1)
                }
            }
        return platformGrant
    }

    /**
     * Role is matched case-insensitively. A missing or unknown role gets the viewer title, and
     * admin and administrator share one title.
     */
    private fun roleTitle(role: String): String = DesktopI18n.text(
        when (role.lowercase()) {
            "owner" -> "Владелец"
            "admin" -> "Администратор"
            "host" -> "Ведущий"
            "administrator" -> "Администратор"
            "moderator" -> "Модератор"
            "speaker" -> "Спикер"
            else -> "Зритель"
        },
    )

    /**
     * Each call builds a fresh object with the same 18 keys, and each text is passed through
     * DesktopI18n.text.
     */
    private fun localizedLabels(): JSONObject = JSONObject().apply {
        mapOf(
            "connecting" to "Подключение…",
            "reconnecting" to "Восстанавливаем соединение…",
            "on_air" to "В эфире",
            "disconnected" to "Нет соединения",
            "connection_failed" to "Не удалось подключиться к ПалЭфиру",
            "room_disconnected" to "Эфирная комната отключилась",
            "track_failed" to "Не удалось принять медиа одного из участников",
            "device_failed" to "Не удалось изменить состояние устройства",
            "participants" to "Участники",
            "participant" to "Участник",
            "microphone" to "Микрофон",
            "speakers" to "Динамики",
            "sound" to "Звук",
            "camera" to "Камера",
            "leave" to "Выйти",
            "close" to "Закрыть",
            "you" to "Вы",
            "invite" to "Пригласить",
        ).forEach { (key, text) -> put(key, DesktopI18n.text(text)) }
    }
}
