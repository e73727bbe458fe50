/*
 * Parses an https or drabenor join link into an invitation, or returns null when any check fails
 * or parsing throws. The id must be UUID-shaped and is lowercased. The fragment token must be
 * exactly 43 letters, digits, underscores or hyphens.
 */
@file:JvmName("PalConversationInvitationKt")

package drabenor.windows.model

import java.net.URI

fun parsePalConversationInvitation(value: String): PalConversationInvitation? = runCatching {
    val url = URI(value.trim())
    if (value.length > 512 || url.rawUserInfo != null || url.rawQuery != null) return null
    val path = when {
        url.scheme.equals("https", true) &&
            url.host.equals("messenger.example", true) &&
            url.port in setOf(-1, 443) -> url.rawPath

        url.scheme.equals("drabenor", true) &&
            url.rawAuthority == "join" -> "/join${url.rawPath}"

        else -> return null
    } ?: ""
    val match = Regex("^/join/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$")
        .matchEntire(path) ?: return null
    val token = url.rawFragment
        ?.takeIf { Regex("[A-Za-z0-9_-]{43}").matches(it) }
        ?: return null
    PalConversationInvitation(match.groupValues[1].lowercase(), token)
}.getOrNull()
