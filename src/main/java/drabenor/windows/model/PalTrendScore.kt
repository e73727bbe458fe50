/*
 * Pairs a trend score with whether it is available, default true.
 */
package drabenor.windows.model

data class PalTrendScore(val score: Long, val available: Boolean = true)
