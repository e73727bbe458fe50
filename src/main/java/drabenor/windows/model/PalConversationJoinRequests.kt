/*
 * Parses a page of member users and condenses it into a join-request preview of at most three
 * distinct users plus a count.
 */
package drabenor.windows.model

import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.parseUser

/**
 * A missing members array gives an empty list, and a negative totalCount is clamped to zero.
 */
internal fun parseManagedMemberPage(response: JSONObject): PalManagedMemberPage {
    val items = response.optJSONArray("members") ?: JSONArray()
    return PalManagedMemberPage(
        members = (0 until items.length()).map { index -> items.getJSONObject(index).parseUser() },
        nextCursor = response.takeIf {
            it.has("nextCursor") && !it.isNull("nextCursor")
        }?.getString("nextCursor"),
        totalCount = response.takeIf {
            it.has("totalCount") && !it.isNull("totalCount")
        }?.optLong("totalCount")?.coerceAtLeast(0),
    )
}

/**
 * The count is exact when the server sent a total or no further page exists; for example, five
 * members with a cursor and no total give count 5 with exact false.
 */
internal fun joinRequestsPreview(page: PalManagedMemberPage): PalJoinRequestsPreview =
    PalJoinRequestsPreview(
        users = page.members.distinctBy(PalUser::id).take(3),
        count = page.totalCount ?: page.members.size.toLong(),
        exact = page.totalCount != null || page.nextCursor == null,
    )
