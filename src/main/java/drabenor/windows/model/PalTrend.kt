/*
 * Holds one trend with its sources and reports whether it is live at a given instant.
 */
package drabenor.windows.model

import java.time.Instant

data class PalTrend(
    val id: String,
    val title: String,
    val summary: String,
    val body: String,
    val category: String,
    val countries: List<String>,
    val publishedAt: String,
    val expiresAt: String,
    val sources: List<PalTrendSource>,
    val coverVersion: String = ""
) {
    fun active(now: Instant = Instant.now()): Boolean {
        return try {
            val published = Instant.parse(publishedAt)
            val expires = Instant.parse(expiresAt)
            // Active from publishedAt inclusive to expiresAt exclusive; unparsable timestamps make
            // it inactive.
            !now.isBefore(published) && now.isBefore(expires)
        } catch (e: Throwable) {
            false
        }
    }
}
