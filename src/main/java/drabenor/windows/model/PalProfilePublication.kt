/*
 * Holds one publication shown on a profile, with optional preview, attachments, blog data and
 * media item, and decides its visibility from an optional ISO-8601 expiry instant.
 */
package drabenor.windows.model

import java.time.Instant

data class PalProfilePublication(
    val id: String,
    val source: String,
    val kind: String,
    val title: String,
    val preview: PalAttachment? = null,
    val attachments: List<PalAttachment> = emptyList(),
    val description: String = "",
    val expiresAt: String? = null,
    val blog: PalBlog? = null,
    val blogMaterialJson: String? = null,
    val mediaItem: PalMediaItem? = null
) {
    /**
     * Prefixing the source keeps equal ids from different sources apart: id 7 from source a gives
     * a:7.
     */
    val key: String get() = "$source:$id"

    // No expiry means always visible; an unparsable expiry hides the publication.
    fun visibleAt(now: Instant = Instant.now()): Boolean {
        val expiry = expiresAt ?: return true
        // An expiry exactly equal to now counts as expired, because isAfter is strict.
        return runCatching { Instant.parse(expiry).isAfter(now) }.getOrDefault(false)
    }

}
