/*
 * Chooses a story's caption, hiding one that only repeats its text overlays.
 */
package drabenor.windows.model

import kotlin.math.min

fun PalStory.displayTextOverlays(): List<PalCardTextOverlay> = textOverlays

fun storyCaptionText(
    caption: String,
    overlays: List<PalCardTextOverlay>,
    independent: String?,
): String {
    // A non-null independent caption wins outright, even if empty.
    independent?.let { return it }
    val joined = overlays
        .map { it.text.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("\n")
    // Truncate to at most 1000 code points, not chars.
    val overlayFallback = joined.substring(
        0,
        joined.offsetByCodePoints(0, min(1_000, joined.codePointCount(0, joined.length))),
    )
    // The caption is cleared only when overlays exist and it equals their joined text.
    return if (overlays.isNotEmpty() && caption == overlayFallback) "" else caption
}
