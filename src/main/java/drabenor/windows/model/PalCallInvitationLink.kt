/*
 * Holds a call invitation's session, inviter and token, renders it as a link, and parses link text
 * back, returning null for anything malformed.
 */
package drabenor.windows.model

import java.net.URI

data class PalCallInvitationLink(val sessionId: String, val inviterId: String, val token: String) {
    val url: String get() = "https://invite.example/call/$sessionId/$inviterId#$token"
    /**
     * Hides every field, so logging the link never prints the token.
     */
    override fun toString(): String = "PalCallInvitationLink([private])"
}

// Accepts https links on the invite host and drabenor://call/... deep links; the token is carried in the fragment.
fun parsePalCallInvitationLink(value: String): PalCallInvitationLink? = runCatching {
    // Length is checked before trimming; URI syntax errors are caught by runCatching and yield
    // null.
    if (value.length > 512) return null
    val base = URI(value.trim())
    if (base.rawUserInfo != null || base.rawQuery != null) return null
    val path = when {
        base.scheme.equals("https", true) &&
            base.host.equals("calls.example", true) &&
            base.port in setOf(-1, 443) -> base.rawPath
        // Prefixing the custom scheme's path lets both link forms share the pattern below.
        base.scheme.equals("drabenor", true) && base.rawAuthority == "call" -> "/call" + base.rawPath
        else -> return null
    }
    val pattern = Regex("^/call/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})/([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})$")
    val match = pattern.matchEntire(path.orEmpty()) ?: return null
    val fragment = base.rawFragment ?: return null
    // Requires exactly 43 characters of letters, digits, underscore or hyphen.
    val secret = fragment.takeIf { it.matches(Regex("[A-Za-z0-9_-]{43}")) } ?: return null
    PalCallInvitationLink(
        match.groupValues[1].lowercase(),
        match.groupValues[2].lowercase(),
        secret
    )
}.getOrElse { null }
