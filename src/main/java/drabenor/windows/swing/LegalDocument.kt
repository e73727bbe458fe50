/*
 * Data class holding a legal document's title and URL with a Glyph.
 */
package drabenor.windows.swing

data class LegalDocument(val title: String, val url: String, val glyph: Glyph)
