/*
 * Normalizes raw query text and ranks candidate handles, titles and details against it.
 * parsePalSearchInput produces the input that palSearchDebounceMillis and palSearchMatchRank both
 * read, and candidates are normalized the same way as the query.
 */
package drabenor.windows.model

internal const val PAL_SEARCH_MIN_QUERY_LENGTH = 2

/**
 * Whitespace runs collapse to one space, so "  Ёлка   Дом " becomes "елка дом".
 */
internal fun normalizePalSearchText(value: String): String =
    value.trim().lowercase().replace('ё', 'е').replace(Regex("\\s+"), " ")

internal fun parsePalSearchInput(value: String): PalSearchInput {
    val compact = value.trim()
    val handleOnly = compact.startsWith('@')
    // "@ Ivan" gives handle-only query "ivan"; a lone "@" gives an empty, not-ready query.
    val searchable = if (handleOnly) compact.drop(1).trim() else compact
    return PalSearchInput(
        normalized = normalizePalSearchText(searchable),
        handleOnly = handleOnly,
    )
}

internal fun palSearchDebounceMillis(input: PalSearchInput): Long =
    when {
        // Not-ready input waits zero; shorter queries wait longer, e.g. "ab" 240 ms, "abcd" 160
        // ms.
        !input.ready -> 0L
        input.handleOnly -> 140L
        input.normalized.length == 2 -> 240L
        input.normalized.length == 3 -> 200L
        else -> 160L
    }

/** Lower rank means a closer match; null when nothing matches. */
internal fun palSearchMatchRank(
    input: PalSearchInput,
    handle: String? = null,
    title: String? = null,
    details: Iterable<String?> = emptyList(),
    minimumQueryLength: Int = PAL_SEARCH_MIN_QUERY_LENGTH,
): Int? {
    if (input.normalized.isBlank() || input.normalized.length < minimumQueryLength) return null
    val needle = input.normalized
    val normalizedHandle = normalizePalSearchText(handle.orEmpty()).trimStart('@')
    val normalizedTitle = normalizePalSearchText(title.orEmpty())
    // An exact handle match ranks 0 in both modes.
    if (normalizedHandle == needle) return 0
    // Handle-only searches never consult the title or details.
    if (input.handleOnly) {
        return when {
            normalizedHandle.startsWith(needle) -> 2
            normalizedHandle.contains(needle) -> 5
            else -> null
        }
    }
    if (normalizedTitle == needle) return 1
    if (normalizedHandle.startsWith(needle)) return 2
    if (normalizedTitle.startsWith(needle)) return 3
    if (normalizedHandle.contains(needle)) return 5
    if (normalizedTitle.contains(needle)) return 6

    // Each token may match the title or any detail, e.g. "ivan moscow" matches title "ivan" with
    // detail "moscow".
    val tokens = needle.split(' ').filter { it.isNotBlank() }
    val searchableDetails = details.map { normalizePalSearchText(it.orEmpty()) }.filter { it.isNotBlank() }
    if (
        tokens.isNotEmpty() &&
        tokens.all { token ->
            normalizedTitle.contains(token) || searchableDetails.any { detail -> detail.contains(token) }
        }
    ) {
        return 7
    }
    // Ranked below token matches: the whole needle inside some detail.
    return if (searchableDetails.any { it.contains(needle) }) 8 else null
}
