/*
 * Immutable paging state of JSON items; its defaults describe an empty, idle page at offset zero
 * with nothing more to load.
 */
package drabenor.windows.model

import org.json.JSONObject

data class PalPaidTrendPage(
    val items: List<JSONObject> = emptyList(),
    val nextOffset: Int = 0,
    val hasMore: Boolean = false,
    val busy: Boolean = false,
    val failed: Boolean = false
)
