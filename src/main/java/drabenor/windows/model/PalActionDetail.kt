/*
 * Immutable record pairing a label with before and after text values.
 */
package drabenor.windows.model

data class PalActionDetail(
    val label: String,
    val before: String,
    val after: String
)
