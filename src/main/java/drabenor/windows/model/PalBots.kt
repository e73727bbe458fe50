/*
 * Builds PalBot objects and PalBotsPage pages from JSON, and leaves user parsing to the parseUser
 * function the caller passes in. parseBotsPage runs each entry of "items" through parseBot, and
 * absent flags and counters fall back to false or zero.
 */
package drabenor.windows.model

import org.json.JSONObject

fun parseBot(
    item: JSONObject,
    parseUser: (JSONObject) -> PalUser,
): PalBot = PalBot(
    id = item.getString("id"),
    user = parseUser(item.getJSONObject("user")),
    description = item.optString("description"),
    priceMinor = item.takeUnless { it.isNull("priceMinor") }?.getLong("priceMinor"),
    periodDays = item.takeUnless { it.isNull("periodDays") }?.getInt("periodDays"),
    subscribed = item.optBoolean("subscribed"),
    expiresAt = item.takeUnless { it.isNull("expiresAt") }?.getString("expiresAt"),
    ai = item.optJSONObject("ai")?.let {
        PalBotAi(
            provider = it.getString("provider"),
            model = it.getString("model"),
            revision = it.getString("revision"),
            dataNotice = it.getString("dataNotice"),
            accepted = it.optBoolean("accepted"),
            available = it.optBoolean("available"),
        )
    },
    usage = item.optJSONObject("usage")?.let {
        PalBotUsage(
            limit = it.optLong("limit"),
            used = it.optLong("used"),
            pending = it.optLong("pending"),
            remaining = it.optLong("remaining"),
        )
    },
)

fun parseBotsPage(
    value: JSONObject,
    parseUser: (JSONObject) -> PalUser,
): PalBotsPage {
    val items = value.optJSONArray("items")
    val page = PalBotsPage(
        items = List(items?.length() ?: 0) { parseBot(requireNotNull(items).getJSONObject(it), parseUser) },
        hasMore = value.optBoolean("hasMore"),
        nextOffset = value.optInt("nextOffset"),
    )
    return page
}
