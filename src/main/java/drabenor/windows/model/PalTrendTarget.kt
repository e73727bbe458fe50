/*
 * Identifies a trend target by its kind and id.
 */
package drabenor.windows.model

data class PalTrendTarget(val kind: String, val id: String)
