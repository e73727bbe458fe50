/*
 * Turns server JSON into conference models; the connection parser reuses the session parser for
 * its nested session.
 */
package drabenor.windows.calls

import kotlin.ranges.coerceAtLeast

import org.json.JSONObject

internal fun parseDesktopCallConferenceSession(json: JSONObject): DesktopCallConferenceSession {
    // If callSettings is missing, an empty object is used, so invites default to enabled and
    // canManage defaults to false.
    val settings = json.optJSONObject("callSettings") ?: JSONObject()
    // The revision is clamped to at least 1: a missing value, 0 or -5 all become 1; a missing id
    // throws JSONException.
    return DesktopCallConferenceSession(
        id = json.getString("id"),
        title = json.optString("title", "Групповой видеозвонок"),
        revision = json.optLong("revision", 1L).coerceAtLeast(1L),
        participantInvitesEnabled = settings.optBoolean("participantInvitesEnabled", true),
        canManageParticipantInvites = settings.optBoolean("canManage"),
    )
}

/**
 * getJSONObject throws if session or grant is absent; grant stays raw JSON.
 */
internal fun parseDesktopCallConferenceConnection(json: JSONObject): DesktopCallConferenceConnection =
    DesktopCallConferenceConnection(
        session = parseDesktopCallConferenceSession(json.getJSONObject("session")),
        grant = json.getJSONObject("grant"),
    )

/**
 * Flags missing from the JSON are read as false.
 */
internal fun parseDesktopCallConferenceInviteResult(json: JSONObject) =
    DesktopCallConferenceInviteResult(
        sessionId = json.getString("sessionId"),
        alreadyJoined = json.optBoolean("alreadyJoined"),
        delivered = json.optBoolean("delivered"),
    )
