/*
 * Turns server JSON into subscription models: a profile's subscription list becomes a page, and a
 * single common-blog object becomes one subscription. Avatar parsing is left to the caller's
 * attachment function, and member counts are clamped to be non-negative.
 */
package drabenor.windows.model

import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

fun parseProfileSubscriptions(
    json: JSONObject,
    attachment: (JSONObject) -> PalAttachment
): PalProfileSubscriptionsPage {
    val visible = json.optBoolean("visible", false)
    // A missing visible flag counts as hidden, so an empty page is returned without reading items
    // or offsets.
    if (!visible) return PalProfileSubscriptionsPage(false, emptyList(), false, 0)
    val arr = json.getJSONArray("items")
    val allowed = setOf("group", "channel", "blog")
    val items = buildList {
        for (i in 0 until arr.length()) {
            val item = arr.getJSONObject(i)
            val kind = item.getString("kind")
            // An unknown kind fails the whole page with IllegalArgumentException instead of
            // skipping the item.
            require(kind in allowed) { "Неизвестный вид подписки" }
            add(
                PalProfileSubscription(
                    id = item.getString("id"),
                    kind = kind,
                    title = item.getString("title"),
                    handle = item.optString("handle"),
                    avatar = item.optJSONObject("avatar")?.let(attachment),
                    memberCount = item.optInt("memberCount").coerceAtLeast(0)
                )
            )
        }
    }
    // nextOffset is required here and throws JSONException if absent, while a missing hasMore
    // reads as false.
    return PalProfileSubscriptionsPage(
        true,
        items,
        json.optBoolean("hasMore"),
        json.getInt("nextOffset")
    )
}

/**
 * Kind is always blog, and the count comes from subscriberCount, so -3 becomes 0.
 */
fun parseCommonBlogSubscription(json: JSONObject, attachment: (JSONObject) -> PalAttachment): PalProfileSubscription =
    PalProfileSubscription(
        id = json.getString("id"),
        kind = "blog",
        title = json.getString("title"),
        handle = json.getString("handle"),
        avatar = json.optJSONObject("avatar")?.let(attachment),
        memberCount = json.optInt("subscriberCount").coerceAtLeast(0)
    )
