/*
 * Turns a raw string, such as a launch argument, into one of a fixed set of app destinations, or
 * null when nothing matches. parseDrabeNorDeepLink first tries the model-level parsers for call
 * invitations, conversation invitations, tariff returns and message references. It then parses a
 * URI itself and routes on the first path segment. firstDrabeNorLinkArgument uses the same parser
 * to pick an argument. The private helpers decode segments and check ids and query values.
 */
package drabenor.windows

import drabenor.windows.model.PalCallInvitationLink
import drabenor.windows.model.PalConversationInvitation
import drabenor.windows.model.PalMessageReference
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import drabenor.windows.model.isTariffPaymentReturnUrl
import drabenor.windows.model.normalizePalPublicHandle
import drabenor.windows.model.parsePalCallInvitationLink
import drabenor.windows.model.parsePalConversationInvitation
import drabenor.windows.model.parsePalMessageReference

sealed interface DrabeNorDeepLink {
    data class CallInvitation(
        val invitation: PalCallInvitationLink
    ) : DrabeNorDeepLink

    data class Invitation(
        val invitation: PalConversationInvitation
    ) : DrabeNorDeepLink

    data class Conversation(
        val conversationId: String
    ) : DrabeNorDeepLink

    data class Message(
        val reference: PalMessageReference
    ) : DrabeNorDeepLink

    data class Store(
        val storeId: Int
    ) : DrabeNorDeepLink

    data class PublicHandle(
        val handle: String
    ) : DrabeNorDeepLink

    data class Live(
        val sessionId: String
    ) : DrabeNorDeepLink

    data class PaymentReturn(
        val orderId: Int
    ) : DrabeNorDeepLink

    data object TariffReturn : DrabeNorDeepLink
}

/** Parses a deep link into a known destination, or returns null if it is not recognised. */
internal fun parseDrabeNorDeepLink(value: String?): DrabeNorDeepLink? {
    // After trimming, a null or empty value, or one longer than 2048 characters, is rejected
    // before any parsing.
    val candidate = value?.trim()?.takeIf { it.length in 1..2048 } ?: return null

    // These parsers run in order, so the earliest one wins when a string matches more than one
    // format.
    parsePalCallInvitationLink(candidate)?.let { return DrabeNorDeepLink.CallInvitation(it) }

    parsePalConversationInvitation(candidate)?.let { return DrabeNorDeepLink.Invitation(it) }

    if (isTariffPaymentReturnUrl(candidate)) {
        return DrabeNorDeepLink.TariffReturn
    }

    parsePalMessageReference(candidate)?.let { return DrabeNorDeepLink.Message(it) }

    val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
    // A link with user info or a fragment is rejected outright, even when its path would otherwise
    // match.
    if (uri.userInfo != null || uri.fragment != null) return null

    if (uri.scheme.equals("drabenor", ignoreCase = true) &&
        uri.rawAuthority.equals("tariffs", ignoreCase = true) &&
        uri.rawPath == "/return" &&
        uri.rawQuery == null
    ) {
        return DrabeNorDeepLink.TariffReturn
    }

    val segments = when {
        uri.scheme.equals("https", ignoreCase = true) &&
        uri.host.equals("drabenor.ru", ignoreCase = true) &&
        uri.port in setOf(-1, 443) ->
            uri.rawPath.orEmpty()
                .split('/')

        uri.scheme.equals("drabenor", ignoreCase = true) ->
            buildList {
                uri.host?.takeIf(String::isNotBlank)?.let(::add)
                addAll(uri.rawPath.orEmpty().split('/'))
            }

        else -> return null
    }
        .filter(String::isNotBlank)
        .map(::decodeLinkSegment)

    // The first segment, in any case, picks the destination. "c", "u" and "store" need exactly two
    // segments, while "efir" and "payments" read only the second. Any failed check yields null.
    return when (segments.firstOrNull()?.lowercase()) {
        "c" -> segments.takeIf { it.size == 2 }
            ?.let { safeOpaqueId(it[1]) }
            ?.let(DrabeNorDeepLink::Conversation)

        "u" -> segments.takeIf { it.size == 2 }
            ?.let { normalizePalPublicHandle(it[1]) }
            ?.let(DrabeNorDeepLink::PublicHandle)

        "efir" -> segments.getOrNull(1)
            ?.let { segment -> runCatching { UUID.fromString(segment.trim()).toString() }.getOrNull() }
            ?.let(DrabeNorDeepLink::Live)

        "store" -> segments.takeIf { it.size == 2 }
            ?.get(1)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let(DrabeNorDeepLink::Store)

        "payments" -> segments.getOrNull(1)
            ?.takeIf { it.equals("return", ignoreCase = true) }
            ?.let { parsePositiveQueryInt(uri.rawQuery, "orderId") }
            ?.let(DrabeNorDeepLink::PaymentReturn)

        else -> null
    }
}

/** Returns the first argument that parses as a deep link. */
internal fun firstDrabeNorLinkArgument(arguments: Array<String>): String? {
    // Returns the raw argument string, not the parsed link, so callers parse it again.
    return arguments.firstOrNull { parseDrabeNorDeepLink(it) != null }
}

/**
 * Keeps the trimmed id only if it is 1 to 160 characters long and has no slash, backslash or NUL
 * character.
 */
private fun safeOpaqueId(value: String): String? = value
    .trim()
    .takeIf { it.length in 1..160 && '/' !in it && '\\' !in it && '\u0000' !in it }

/** URLDecoder treats '+' as a space, so a literal '+' is escaped before decoding. */
private fun decodeLinkSegment(value: String): String {
    // A malformed percent escape throws inside decode. It becomes an empty string, which the id
    // and number checks later reject.
    return runCatching {
        URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8)
    }.getOrDefault("")
}

/**
 * Uses the first pair whose decoded name equals key. A pair without '=' has an empty value, so
 * "orderId=42&x=1" gives 42, while "orderId" or "orderId=0" gives null.
 */
private fun parsePositiveQueryInt(rawQuery: String?, key: String): Int? {
    val value = rawQuery
        ?.split('&')
        ?.asSequence()
        ?.map { pair -> pair.substringBefore('=') to pair.substringAfter('=', "") }
        ?.firstOrNull { (name, _) -> decodeLinkSegment(name) == key }
        ?.second
        ?.let(::decodeLinkSegment)
    return value?.toIntOrNull()?.takeIf { it > 0 }
}
