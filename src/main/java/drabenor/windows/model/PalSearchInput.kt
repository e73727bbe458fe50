/*
 * Pairs normalized query text with a handle-only flag; ready requires two characters.
 */
package drabenor.windows.model

data class PalSearchInput(
    val normalized: String,
    val handleOnly: Boolean,
) {
    val ready: Boolean get() = normalized.length >= PAL_SEARCH_MIN_QUERY_LENGTH
}
