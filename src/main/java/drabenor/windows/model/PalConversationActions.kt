/*
 * Turns a JSON page of conversation actions into model objects and merges loaded pages into one
 * list. parseConversationActionPage reads the required events array and passes each element to
 * parsePalConversationAction, which builds the optional actor and target persons and the detail
 * list. A missing details array gives an empty list. mergeConversationActions joins an earlier
 * list with newly loaded entries. palActionCategories pairs category keys with Russian labels.
 */
package drabenor.windows.model

import org.json.JSONObject

val palActionCategories: List<Pair<String, String>> = listOf(
    "all" to "Все действия",
    "settings" to "Настройки",
    "admins" to "Администраторы",
    "members" to "Участники",
    "permissions" to "Разрешения",
    "invites" to "Приглашения",
    "topics" to "Темы",
    "messages" to "Сообщения",
)

fun parseConversationActionPage(value: JSONObject): PalConversationActionPage {
    val array = value.getJSONArray("events")
    val events = (0 until array.length()).map { parsePalConversationAction(array.getJSONObject(it)) }
    // optString gives an empty string for a missing key and the text null for a JSON null, so both
    // cases become a null cursor.
    val next = value.optString("nextCursor")
    return PalConversationActionPage(events, next.takeUnless { it.isBlank() || it == "null" })
}

fun mergeConversationActions(
    old: List<PalConversationAction>,
    next: List<PalConversationAction>,
): List<PalConversationAction> = (old + next).distinctBy { it.id }

private fun parsePalConversationAction(value: JSONObject): PalConversationAction {
    val details = value.optJSONArray("details")
    return PalConversationAction(
        id = value.getString("id"),
        createdAt = value.getString("createdAt"),
        title = value.getString("title"),
        category = value.getString("category"),
        actor = value.optPalActionPerson("actor"),
        target = value.optPalActionPerson("target"),
        details = details.toActionDetails(),
    )
}

private fun JSONObject.optPalActionPerson(name: String) =
    optJSONObject(name)?.let {
        PalActionPerson(
            id = it.getString("id"),
            displayName = it.optString("displayName"),
            handle = it.optString("handle"),
        )
    }

private fun org.json.JSONArray?.toActionDetails(): List<PalActionDetail> {
    if (this == null) return emptyList()
    return (0 until length()).map {
        val item = getJSONObject(it)
        PalActionDetail(
            label = item.getString("label"),
            before = item.optString("before"),
            after = item.optString("after"),
        )
    }
}
