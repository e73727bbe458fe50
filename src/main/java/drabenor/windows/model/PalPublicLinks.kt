/*
 * Normalizes public handles, builds profile share links, parses message links and resolves a
 * handle to a user or a conversation. The share URL and the resolver use the same normalization,
 * so both reject the same inputs.
 */
package drabenor.windows.model

import java.net.URI

internal fun normalizePalPublicHandle(value: String): String? {
    val handle = value.trim().removePrefix("@")
    // After trimming and dropping one leading @, the handle must have 3 to 32 letters, digits,
    // underscores, dots or hyphens, so " @ab " gives "ab", which is too short and returns null.
    return handle.takeIf { it.matches(Regex("[a-zA-Z0-9_.-]{3,32}")) }
}

internal fun drabeNorProfileShareUrl(handle: String): String? =
    normalizePalPublicHandle(handle)?.let { "https://chat.example/u/$it" }

// Accepts only plain https message links of the form /c/{conversation}/m/{message}.
internal fun parsePalMessageReference(value: String): PalMessageReference? = runCatching {
    // A malformed URI throws here, and runCatching turns that into null.
    val uri = URI(value)
    if (!uri.scheme.equals("https", ignoreCase = true)
        || !uri.host.equals("chat.example", ignoreCase = true)
        || uri.userInfo != null || uri.port != -1 || uri.query != null || uri.fragment != null
    ) return null
    Regex("""/c/([a-zA-Z0-9_-]{1,80})/m/([a-zA-Z0-9_-]{1,80})/?""")
        .matchEntire(uri.rawPath)
        ?.let { match ->
            PalMessageReference(
                conversationId = match.groupValues[1],
                messageId = match.groupValues[2]
            )
        }
}.getOrNull()

internal suspend fun resolvePalPublicHandle(
    handle: String,
    currentUser: PalUser,
    findUsers: suspend (String) -> List<PalUser>,
    findConversation: suspend (String) -> PalConversation
): PalPublicHandleTarget? {
    val normalized = normalizePalPublicHandle(handle) ?: return null
    // The viewer's own handle resolves without a search.
    if (currentUser.handle.equals(normalized, ignoreCase = true)) {
        return PalPublicHandleTarget.Profile(currentUser)
    }
    // A user match comes before any conversation, and only a full handle match counts, not just
    // the first search result.
    findUsers("@$normalized").firstOrNull { it.handle.equals(normalized, ignoreCase = true) }
        ?.let { return PalPublicHandleTarget.Profile(it) }
    // A valid handle with no matching user falls back to a conversation lookup, and any failure
    // there reaches the caller.
    return PalPublicHandleTarget.Conversation(findConversation(normalized))
}
