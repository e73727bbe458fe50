/*
 * Turns a JSON payload into one page of marketplace listings, parsing each element of the required
 * items array through PalMarketplaceListing.parse, keeping their order.
 */
package drabenor.windows.model

import org.json.JSONObject

data class PalMarketplacePage(
    val items: List<PalMarketplaceListing>,
    val nextCursor: String,
    val ownCount: Int,
    val maxPerUser: Int,
) {
    companion object {
        fun parse(payload: JSONObject): PalMarketplacePage = PalMarketplacePage(
            items = mutableListOf<PalMarketplaceListing>().apply {
                val array = payload.getJSONArray("items")
                for (i in 0 until array.length()) add(PalMarketplaceListing.parse(array.getJSONObject(i)))
            },
            nextCursor = payload.optString("nextCursor"),
            ownCount = payload.optInt("ownCount"),
            maxPerUser = payload.optInt("maxPerUser", 5),
        )
    }
}
