/*
 * Translates UI strings by exact lookup, then falls back to templates built from keys that hold
 * $name or ${...} variables. Each template becomes an anchored regex, and templates are tried in
 * specificity order. The first one that matches fills its target's variables with the captured
 * text, and input that nothing matches comes back unchanged.
 */
package drabenor.windows.localization

import java.util.regex.Pattern

internal class DrabeNorTranslationCatalog(private val values: Map<String, String>) {
    // Most specific templates are tried first: more literal text, verb-aware, fewer variables.
    private val templates = values.mapNotNull { (source, target) -> template(source, target) }
        .sortedWith(
            compareByDescending<Template> { it.literalLength }
                .thenByDescending { "\$verb" in it.variables }
                .thenBy { it.variables.size }
                .thenByDescending { it.source.length }
                .thenBy { it.source }
        )

    fun text(source: String): String {
        // An empty translation counts as missing, so lookup falls through to the templates.
        values[source]?.takeIf(String::isNotEmpty)?.let { return it }
        // Blank text and text over 8192 characters skip template matching.
        if (source.isBlank() || source.length > 8 * 1024) return source
        // The first match in sorted order wins: for "Hi Ann", key "Hi $name" (3 literal
        // characters) is tried before "$a $b" (1).
        return templates.firstNotNullOfOrNull { it.render(source) } ?: source
    }

    private fun template(source: String, target: String): Template? {
        val matches = variablePattern.findAll(source).toList()
        val variables = matches.map { it.value }
        val literalLength = source.replace(variablePattern, "").length
        // Keys without variables, keys made only of variables, and empty targets yield no
        // template.
        if (variables.isEmpty() || literalLength == 0 || target.isEmpty()) return null
        // A target that names a variable absent from its source disqualifies the pair.
        if (variablePattern.findAll(target).any { it.value !in variables }) return null

        var cursor = 0
        val pattern = buildString {
            append('^')
            matches.forEach { match ->
                append(Pattern.quote(source.substring(cursor, match.range.first)))
                // With $verb present, $verb and $time are captured by restricted groups.
                append(
                    if ("\$verb" !in variables) {
                        "(.*?)"
                    } else when (match.value) {
                        "\$verb" -> "(был\\(а\\)|была|был)"
                        "\$time" -> "((?:[01][0-9]|2[0-3]):[0-5][0-9])"
                        else -> "(.*?)"
                    },
                )
                // range.last is inclusive, so the next literal starts one past it.
                cursor = match.range.last + 1
            }
            append(Pattern.quote(source.substring(cursor)))
            // The anchors force whole-input matches, and DOTALL lets the lazy groups span
            // newlines.
            append('$')
        }.toPattern(Pattern.DOTALL)
        return Template(source, target, variables, literalLength, pattern)
    }

    private data class Template(
        val source: String,
        val target: String,
        val variables: List<String>,
        val literalLength: Int,
        val pattern: Pattern,
    ) {
        fun render(source: String): String? {
            val matcher = pattern.matcher(source)
            if (!matcher.matches()) return null
            val captures = linkedMapOf<String, String>()
            variables.forEachIndexed { index, variable ->
                val value = matcher.group(index + 1).orEmpty()
                // A repeated variable must capture identical text: "$a-$a" matches "x-x" but not
                // "x-y".
                if (variable in captures && captures[variable] != value) return null
                captures[variable] = value
            }
            return variablePattern.replace(target) { result -> captures[result.value] ?: result.value }
        }
    }

    private companion object {
        val variablePattern = Regex("""\$\{[^}]+}|\$[A-Za-z_][A-Za-z0-9_]*""")
    }
}
