/*
 * Holds server text that may be split into parts, some marked for translation. The from function
 * reads a field and its optional textParts entries; render translates only the ui parts, or
 * returns the raw source when parts are absent or invalid.
 */
package drabenor.windows.localization

import org.json.JSONObject

class DrabeNorServerText private constructor(
    val source: String,
    private val parts: List<Part>?,
) {
    /**
     * Joins the parts in order with no separator; parts that are not ui pass through untranslated.
     */
    fun render(translate: (String) -> String): String =
        if (parts != null) parts.joinToString("") { part -> if (part.ui) translate(part.text) else part.text }
        else source

    companion object {
        fun from(value: JSONObject, field: String): DrabeNorServerText {
            val source = value.optString(field)
            val rows = value.optJSONObject("textParts")?.optJSONArray(field)
                ?: return DrabeNorServerText(source, null)
            val parts = buildList {
                for (index in 0 until rows.length()) {
                    // Any bad row (not an object, text not a string, ui not a boolean) drops every
                    // part, so render falls back to source.
                    val row = rows.optJSONObject(index) ?: return DrabeNorServerText(source, null)
                    val text = row.opt("text") as? String ?: return DrabeNorServerText(source, null)
                    val ui = row.opt("ui") as? Boolean ?: return DrabeNorServerText(source, null)
                    add(Part(text, ui))
                }
            }
            // Parts are only used when they reassemble exactly into the source text.
            return DrabeNorServerText(
                source = source,
                parts = parts.takeIf { it.joinToString("") { part -> part.text } == source },
            )
        }
    }

    private data class Part(val text: String, val ui: Boolean)
}
