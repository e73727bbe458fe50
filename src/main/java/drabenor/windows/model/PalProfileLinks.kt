package drabenor.windows.model

/**
 * Every field defaults to an empty string rather than null, so an unset link is empty text.
 */
data class PalProfileLinks(
    val websiteUrl: String = "",
    val storeUrl: String = "",
    val email: String = "",
    val blogHandle: String = ""
)
