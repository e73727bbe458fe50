/*
 * Turns CR and CRLF into LF and trims surrounding whitespace. A boundary table built in one pass
 * then moves each formatting entity onto the trimmed text.
 */
package drabenor.windows.model

fun normalizeOutgoingText(
    source: String,
    entities: List<PalTextEntity>,
): PalNormalizedOutgoingText {
    if (source.isEmpty()) return PalNormalizedOutgoingText("", emptyList())

    val lineNormalized = StringBuilder(source.length)
    // Maps every source boundary to its normalized position. The extra slot covers entities that
    // end at source.length.
    val sourceBoundaryToNormalized = IntArray(source.length + 1)
    var sourceIndex = 0
    while (sourceIndex < source.length) {
        sourceBoundaryToNormalized[sourceIndex] = lineNormalized.length
        if (source[sourceIndex] == '\r') {
            lineNormalized.append('\n')
            sourceIndex += 1
            sourceBoundaryToNormalized[sourceIndex] = lineNormalized.length
            // A CRLF pair becomes one LF, so both boundaries map to the same index: "a\r\nb" gives
            // [0,1,2,2,3].
            if (sourceIndex < source.length && source[sourceIndex] == '\n') {
                sourceIndex += 1
                sourceBoundaryToNormalized[sourceIndex] = lineNormalized.length
            }
        } else {
            lineNormalized.append(source[sourceIndex])
            sourceIndex += 1
            sourceBoundaryToNormalized[sourceIndex] = lineNormalized.length
        }
    }
    val normalizedLineText = lineNormalized.toString()
    val first = normalizedLineText.indexOfFirst { !it.isWhitespace() }
    if (first < 0) return PalNormalizedOutgoingText("", emptyList())
    val last = normalizedLineText.indexOfLast { !it.isWhitespace() } + 1
    val text = normalizedLineText.substring(first, last)

    val mappedEntities = entities.mapNotNull { entity ->
        val sourceStart = entity.offset.coerceIn(0, source.length)
        val sourceEnd = (entity.offset + entity.length).coerceIn(sourceStart, source.length)
        val normalizedStart = sourceBoundaryToNormalized[sourceStart]
        val normalizedEnd = sourceBoundaryToNormalized[sourceEnd]
        val start = (normalizedStart - first).coerceIn(0, text.length)
        val end = (normalizedEnd - first).coerceIn(start, text.length)
        // An entity that lies wholly inside trimmed whitespace ends up with zero length and is
        // dropped.
        if (end <= start) return@mapNotNull null
        entity.copy(
            offset = start,
            length = end - start,
        )
    }.distinct().sortedWith(compareBy<PalTextEntity> { it.offset }.thenBy { it.type })

    return PalNormalizedOutgoingText(text = text, entities = mappedEntities)
}
