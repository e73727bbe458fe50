/*
 * Turns group permission JSON into the member permission models and checks outgoing content
 * against the send rights. An attachment maps to exactly one right key by MIME type and file name.
 * memberSendError then reports the first required key that is not allowed, walking
 * palMemberSendRights in order. The parse functions share permissionKeys and parseMemberActions to
 * build the group-wide and per-member models.
 */
package drabenor.windows.model

import org.json.JSONObject

/**
 * Order matters: when text and photos are both missing, memberSendError reports text because it
 * comes first here.
 */
val palMemberSendRights = listOf(
    "text" to "Текстовые сообщения",
    "photos" to "Фото",
    "videos" to "Видео",
    "video_notes" to "ПалКруг",
    "voice" to "Голосовые сообщения",
    "audio" to "Аудиофайлы",
    "files" to "Файлы",
    "polls" to "Опросы"
)
fun memberAttachmentPermission(
    mime: String,
    name: String,
    presentation: String = "standard"
): String = when {
    mime.startsWith("video/", true) -> {
        // Prefix checks ignore case; e.g. video/mp4 named ПалКруг_1.mp4 maps to video_notes even
        // with the standard presentation.
        val roundVideo = presentation == "video_note"
            || name.startsWith("ПалКруг_", true)
            || name.startsWith("Видеокружок_", true)
        if (roundVideo) "video_notes" else "videos"
    }
    mime.startsWith("image/", true) -> "photos"
    mime.startsWith("audio/", true) -> {
        // Only the voice file-name prefix separates voice from ordinary audio; the MIME subtype is
        // not consulted.
        if (name.startsWith("Голосовое_", true)) "voice" else "audio"
    }
    else -> "files"
}

fun memberSendError(allowed: Set<String>?, required: Set<String>): String? {
    // A null allowed set yields no error at all, unlike an empty set, which blocks every required
    // key.
    if (allowed == null) return null
    // Required keys absent from palMemberSendRights are never reported, so the result is null for
    // them.
    val missing = palMemberSendRights.firstOrNull { required.contains(it.first) && !allowed.contains(it.first) }?.first
    return when (missing) {
        "text" -> "В этой группе ограничена отправка текста"
        "photos" -> "В этой группе ограничена отправка фото"
        "videos" -> "В этой группе ограничена отправка видео"
        "video_notes" -> "В этой группе ограничена отправка ПалКруга"
        "voice" -> "В этой группе ограничена отправка голосовых сообщений"
        "audio" -> "В этой группе ограничена отправка аудиофайлов"
        "files" -> "В этой группе ограничена отправка файлов"
        "polls" -> "В этой группе ограничена отправка опросов"
        else -> null
    }
}

/**
 * A missing or non-array field gives an empty set, and duplicate entries collapse.
 */
fun permissionKeys(json: JSONObject, field: String): Set<String> =
    json.optJSONArray(field)?.let { array -> (0 until array.length()).map(array::getString).toSet() } ?: emptySet()

/**
 * Absent actions default to invite true, edit false and pin own; a missing or unrecognised pin
 * value also falls back to own.
 */
fun parseMemberActions(json: JSONObject?) = PalMemberActions(
    invite = json?.optBoolean("invite_members", true) ?: true,
    edit = json?.optBoolean("edit_profile") ?: false,
    pin = json?.optString("pin_messages")?.takeIf { it in setOf("own", "all", "none") } ?: "own"
)

fun memberPinLabel(mode: String) = when (mode) {
    "all" -> "Любых сообщений"
    "none" -> "Запрещено"
    else -> "Своих сообщений"
}

fun memberPinAllowed(
    kind: String,
    role: String,
    administrative: Set<String>,
    actions: Set<String>?,
    ownAllowed: Boolean?,
    mine: Boolean
): Boolean = if (mine) ownAllowed != false
    else if (kind == "group" && role == "member" && actions != null) "pin_messages" in actions
    else "pin_messages" in administrative

fun parseGroupSendPermissions(json: JSONObject) = PalGroupSendPermissions(
    allowed = permissionKeys(json, "allowed"),
    version = json.getLong("version"),
    exceptionCount = json.optInt("exceptionCount"),
    actions = parseMemberActions(json.optJSONObject("actions")),
    actionsSupported = json.has("actions"),
    slowModeSeconds = if (json.has("slowModeSeconds")) json.optInt("slowModeSeconds") else null
)

fun parseMemberException(json: JSONObject) = PalMemberException(
    defaultAllowed = permissionKeys(json, "defaultAllowed"),
    defaultVersion = json.getLong("defaultVersion"),
    denied = permissionKeys(json, "denied"),
    until = json.optString("until").takeIf { it.isNotBlank() && it != "null" },
    version = json.getLong("version"),
    defaultActions = parseMemberActions(json.optJSONObject("defaultActions")),
    deniedActions = permissionKeys(json, "deniedActions"),
    actionsSupported = json.has("defaultActions")
)
