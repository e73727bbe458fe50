/*
 * Describes one media library section for display.
 */
package drabenor.windows.swing

internal data class MediaLibrarySection(
    val key: String,
    val title: String,
    val glyph: Glyph,
    val personal: Boolean
)
