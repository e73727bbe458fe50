/*
 * Checks and canonicalises four profile contact fields (website, store link, email and blog
 * handle), keeping blank input as an empty string and rejecting bad input with
 * IllegalArgumentException. normalized() runs all four checks and fails on the first bad field.
 * parseProfileLinks runs the same checks on JSON but blanks each bad field instead. toJson writes
 * the keys that parseProfileLinks reads, and visibleLinks turns non-blank fields into display
 * entries in a fixed order.
 */
package drabenor.windows.model

import java.net.IDN
import java.net.URI
import org.json.JSONObject

data class PalProfileLinks(
    val websiteUrl: String = "",
    val storeUrl: String = "",
    val email: String = "",
    val blogHandle: String = ""
)

fun normalizeProfileWebsite(input: String): String {
    val value = input.trim()
    if (value.isEmpty()) return ""
    return try {
        require(value.none { it.isWhitespace() || it.isISOControl() || it == '\\' })
        val candidate = if (value.contains(Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:"))) value else "https://$value"
        val uri = URI(candidate)
        val scheme = uri.scheme.lowercase()
        require(scheme == "http" || scheme == "https")
        val authority = requireNotNull(uri.rawAuthority)
        // No user info and no IPv6 literals in the authority
        require('@' !in authority && '[' !in authority && ']' !in authority)
        // At most a host and a port are allowed; a non-numeric or empty port makes toInt throw.
        val endpoint = authority.split(':').also { require(it.size <= 2) }
        // Each dot-separated label must be DNS-shaped after IDN conversion, so "localhost" or a
        // trailing dot fails.
        val host = IDN.toASCII(endpoint[0]).lowercase().also { hostname ->
            require(hostname.contains('.') && hostname.split('.').all { it.matches(Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) })
        }
        // Port 0 or 70000 is rejected, while a valid port is kept as ":8080".
        val port = endpoint.getOrNull(1)?.toInt()?.also { require(it in 1..65535) }?.let { ":$it" }.orEmpty()
        // Path, query and fragment stay raw (percent-encoded), and the rebuilt URL is capped at
        // 500 characters.
        val path = uri.rawPath.orEmpty()
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
        "$scheme://$host$port$path$query$fragment".also { require(it.length <= 500) }
    } catch (e: Throwable) {
        // Every failure, including URI parse errors and bad ports, becomes this one message.
        throw IllegalArgumentException("Укажите адрес сайта http:// или https://")
    }
}

fun normalizeProfileStore(input: String): String {
    val value = input.trim()
    if (value.isEmpty()) return ""
    val id = Regex("(?:(?:https?://)?(?:www\\.)?shop\\.example/store/)?([1-9][0-9]{0,9})/?", RegexOption.IGNORE_CASE)
        .matchEntire(value)?.groupValues?.get(1)?.toIntOrNull()
        ?.takeIf { it > 0 }
        ?: throw IllegalArgumentException("Укажите ссылку shop.example/store/…")
    return "https://shop.example/store/$id"
}

fun normalizeProfileEmail(input: String): String {
    val value = input.trim()
    if (value.isEmpty()) return ""
    // The pattern allows exactly one @, which the two-part destructuring below relies on.
    require(value.length <= 254 && value.matches(Regex("[A-Za-z0-9.!#\\$%&'*+/=?^_`{|}~-]{1,64}@[A-Za-z0-9.-]+"))) {
        "Проверьте адрес электронной почты"
    }
    val (local, domain) = value.split('@')
    require(!local.startsWith('.') && !local.endsWith('.') && ".." !in local && domain.contains('.') &&
        domain.split('.').all { it.matches(Regex("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) }) {
        "Проверьте адрес электронной почты"
    }
    // Only the domain is lowercased; the local part keeps its case.
    return "$local@${domain.lowercase()}"
}

fun normalizeProfileBlog(input: String): String {
    // "@My_Blog" becomes "my_blog"; an empty handle is allowed.
    val value = input.trim().removePrefix("@").lowercase()
    require(value.isEmpty() || value.matches(Regex("[a-z0-9_]{3,32}"))) { "Укажите @имя_блога в ПалКонт" }
    return value
}

fun PalProfileLinks.normalized(): PalProfileLinks = PalProfileLinks(
    websiteUrl = normalizeProfileWebsite(websiteUrl),
    storeUrl = normalizeProfileStore(storeUrl),
    email = normalizeProfileEmail(email),
    blogHandle = normalizeProfileBlog(blogHandle)
)

fun PalProfileLinks.toJson(): JSONObject = JSONObject()
    .put("websiteUrl", websiteUrl).put("storeUrl", storeUrl).put("email", email).put("blogHandle", blogHandle)

/**
 * A missing key or null object yields "", and runCatching blanks any invalid stored value instead
 * of failing the whole parse.
 */
fun parseProfileLinks(json: JSONObject?): PalProfileLinks = PalProfileLinks(
    websiteUrl = runCatching { normalizeProfileWebsite(json?.optString("websiteUrl").orEmpty()) }.getOrDefault(""),
    storeUrl = runCatching { normalizeProfileStore(json?.optString("storeUrl").orEmpty()) }.getOrDefault(""),
    email = runCatching { normalizeProfileEmail(json?.optString("email").orEmpty()) }.getOrDefault(""),
    blogHandle = runCatching { normalizeProfileBlog(json?.optString("blogHandle").orEmpty()) }.getOrDefault("")
)

/**
 * Website labels drop the scheme and trailing slashes, and the blog label gains @.
 */
fun PalProfileLinks.visibleLinks(): List<PalProfileContactLink> = listOfNotNull(
    websiteUrl.takeIf { it.isNotBlank() }?.let { PalProfileContactLink(PalProfileLinkKind.WEBSITE, it, it.removePrefix("https://").removePrefix("http://").trimEnd('/')) },
    storeUrl.takeIf { it.isNotBlank() }?.let { PalProfileContactLink(PalProfileLinkKind.STORE, it, it.removePrefix("https://")) },
    email.takeIf { it.isNotBlank() }?.let { PalProfileContactLink(PalProfileLinkKind.EMAIL, it, it) },
    blogHandle.takeIf { it.isNotBlank() }?.let { PalProfileContactLink(PalProfileLinkKind.BLOG, it, "@$it") }
)
