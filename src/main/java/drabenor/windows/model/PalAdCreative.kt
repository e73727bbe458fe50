/*
 * Immutable ad record; id, campaignId, title and description are required, media is nullable, and
 * the other strings default to empty.
 */
package drabenor.windows.model

data class PalAdCreative(
    val id: String,
    val campaignId: String,
    val title: String,
    val description: String,
    val media: PalAttachment? = null,
    val ctaLabel: String = "",
    val ctaUrl: String = "",
    val advertiser: String = "",
    val legalDisclaimer: String = "",
    val erid: String = ""
)
