/*
 * Recognises VK and MAX profile links and rebuilds them as https URLs. Input is turned into a URI,
 * checked for scheme, user info and port, and then matched by host against per-service path rules.
 * The reserved-segment sets keep site pages from passing as profiles.
 */
package drabenor.windows.model

import java.net.URI

internal val contactProfileServices = listOf("VK", "MAX")
internal val primaryContactServices = listOf("ПалКонт", "VK", "MAX", "Telegram", "WhatsApp")

const val vkContactMessageMime = "vnd.android.cursor.item/vnd.com.vkontakte.android.sendmsg"
const val vkContactProfileMime = "vnd.android.cursor.item/vnd.com.vkontakte.android.profile"

private val vkProfileSegments = setOf(
    "feed", "im", "mail", "friends", "groups", "search", "settings", "help", "support", "about",
    "terms", "privacy", "join", "login", "reg", "auth", "share", "away", "away.php", "share.php",
    "video", "music", "audio", "clips", "apps", "app", "services", "jobs", "dev", "photos", "login.php"
)

private val maxProfileSegments = setOf(
    "help", "support", "about", "download", "downloads", "privacy", "terms", "legal", "business",
    "dev", "security", "login", "auth", "u", "join", "share", "docs", "static", "web", "i", "k", "c"
)

@Suppress("ReturnCount")
internal fun parseContactProfile(value: String?): ParsedContactProfile? {
    val raw = value?.trim().orEmpty()
    // Inner whitespace is rejected outright rather than encoded, so pasted text with spaces gives
    // null.
    if (raw.isEmpty() || raw.length > 2048 || raw.any(Char::isWhitespace)) return null
    val uri = runCatching {
        URI(
            when {
                "://" in raw -> raw
                raw.startsWith("//") -> "https:$raw"
                else -> "https://$raw"
            },
        )
    }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase()
    // Links with credentials or any explicit port, even 443, are refused.
    if (scheme !in setOf("http", "https") || uri.rawUserInfo != null || uri.port != -1) return null
    val host = uri.host?.lowercase() ?: return null
    val rawPath = uri.rawPath.orEmpty()
    // An empty path yields one empty segment, which no rule below accepts.
    val segments = rawPath.trim('/').split('/')
    val identifier = Regex("[A-Za-z0-9_][A-Za-z0-9_.-]*")
    val service = when (host) {
        "vk.com", "www.vk.com", "m.vk.com", "vk.ru", "www.vk.ru", "m.vk.ru", "vk.me" -> {
            val slug = segments.singleOrNull()
            "VK".takeIf { slug != null && identifier.matches(slug) && slug.lowercase() !in vkProfileSegments }
        }
        "max.ru", "www.max.ru" -> {
            "MAX".takeIf {
                when {
                    // Only the "u/<id>" form may have two segments, e.g. "max.ru/u/ab-1"; a lone
                    // "u" is reserved.
                    segments.size == 2 && segments[0] == "u" -> segments[1].matches(Regex("[A-Za-z0-9_-]+"))
                    segments.size != 1 -> false
                    else -> segments[0].let { it.matches(identifier) && it.lowercase() !in maxProfileSegments }
                }
            }
        }
        else -> null
    } ?: return null
    return ParsedContactProfile(service, "https://$host/${segments.joinToString("/")}")
}

internal fun contactServiceFromProfileUrl(value: String?): String? = parseContactProfile(value)?.service
