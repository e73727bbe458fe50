/*
 * Carries a trend reply's score or error, and whether it is definitive.
 */
package drabenor.windows.model

data class PalTrendReply(
    val score: Long? = null,
    val error: String? = null,
    val definitive: Boolean = false
)
