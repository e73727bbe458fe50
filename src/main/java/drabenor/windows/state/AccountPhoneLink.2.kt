package drabenor.windows.state

import java.net.URI

fun normalizeAccountPhone(value: String): String? {
    val phone = value.trim().replace(Regex("[ ()-]"), "")
    // Accepts a plus, a nonzero digit, then 7 to 14 more digits.
    return phone.takeIf { it.matches(Regex("\\+[1-9][0-9]{7,14}")) }
}

/**
 * Malformed or null input yields null.
 */
fun safeAccountPhoneProviderUrl(value: String?): String? = runCatching {
    val text = value?.trim() ?: return@runCatching null
    val uri = URI(text)
    val safe = uri.scheme.equals("https", ignoreCase = true) &&
        !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null &&
        (uri.port == -1 || uri.port == 443)
    if (safe) uri.toASCIIString() else null
}.getOrNull()
