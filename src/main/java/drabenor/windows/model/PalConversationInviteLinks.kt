/*
 * Converts invite-link JSON from the server into page models, and turns a managed link or new link
 * options back into JSON. Each page parser reads one required array element by element, so a
 * missing key inside any item throws JSONException. Paging cursors and the optional link fields
 * become Kotlin null when they are JSON null. validInvitationUsage checks usage-limit text before
 * it becomes the Long that invitationOptions takes.
 */
package drabenor.windows.model

import org.json.JSONObject
import drabenor.windows.data.parseUser

/**
 * An absent nextCursor key also yields null, because isNull is true for missing keys as well as
 * JSON null.
 */
internal fun parseInviteCreators(json: JSONObject): PalInviteCreatorPage {
    val items = json.getJSONArray("creators")
    return PalInviteCreatorPage(
        creators = (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            PalInviteCreator(
                item.getJSONObject("user").parseUser(),
                item.getLong("linkCount"),
            )
        },
        nextCursor = if (json.isNull("nextCursor")) null else json.getString("nextCursor"),
    )
}

/**
 * joinedAt stays the raw string, and historyComplete is false when the key is absent.
 */
internal fun parseInviteEntrants(json: JSONObject): PalInviteEntrantPage {
    val members = json.getJSONArray("members")
    return PalInviteEntrantPage(
        members = (0 until members.length()).map { index ->
            val item = members.getJSONObject(index)
            PalInviteEntrant(
                item.getJSONObject("user").parseUser(),
                item.getString("joinedAt"),
            )
        },
        nextCursor = if (json.isNull("nextCursor")) null else json.getString("nextCursor"),
        historyComplete = json.optBoolean("historyComplete", false),
    )
}

/**
 * A missing title becomes an empty string and a missing requestApproval becomes false, while id,
 * uses, version and status must be present.
 */
internal fun parseManagedInviteLink(json: JSONObject): PalManagedInviteLink = PalManagedInviteLink(
    id = json.getString("id"),
    title = json.optString("title"),
    expiresAt = if (json.isNull("expiresAt")) null else json.getString("expiresAt"),
    usageLimit = if (json.isNull("usageLimit")) null else json.getLong("usageLimit"),
    uses = json.getLong("uses"),
    requestApproval = json.optBoolean("requestApproval"),
    version = json.getLong("version"),
    status = json.getString("status"),
    url = if (json.isNull("url")) null else json.getString("url"),
)

/**
 * Writes the same keys that parseManagedInviteLink reads, with null fields as JSON null, so
 * parsing the result gives back an equal link.
 */
internal fun PalManagedInviteLink.json(): String = JSONObject()
    .put("id", id)
    .put("title", title)
    .put("expiresAt", expiresAt ?: JSONObject.NULL)
    .put("usageLimit", usageLimit ?: JSONObject.NULL)
    .put("uses", uses)
    .put("requestApproval", requestApproval)
    .put("version", version)
    .put("status", status)
    .put("url", url ?: JSONObject.NULL)
    .toString()

/**
 * Both capability flags default to false when the server omits them.
 */
internal fun parseManagedInvitePage(json: JSONObject): PalManagedInvitePage {
    val links = json.getJSONArray("links")
    return PalManagedInvitePage(
        links = (0 until links.length()).map { parseManagedInviteLink(links.getJSONObject(it)) },
        nextCursor = if (json.isNull("nextCursor")) null else json.getString("nextCursor"),
        historySupported = json.optBoolean("historySupported", false),
        creatorsSupported = json.optBoolean("creatorsSupported", false),
    )
}

/**
 * When approval is required, usageLimit is always sent as null, so approval and a usage cap never
 * go out together; for example, approval=true with usage=5 gives usageLimit null. The title is
 * trimmed first.
 */
internal fun invitationOptions(
    title: String,
    expiresAt: String?,
    usage: Long?,
    approval: Boolean,
) = JSONObject()
    .put("title", title.trim())
    .put("expiresAt", expiresAt ?: JSONObject.NULL)
    .put("usageLimit", if (approval) JSONObject.NULL else usage ?: JSONObject.NULL)
    .put("requestApproval", approval)

/**
 * Passes blank text or a whole number above zero: "" and "3" pass, while "0", "-2" and "abc" fail.
 */
internal fun validInvitationUsage(value: String): Boolean = value.isBlank() || value.toLongOrNull()?.let { it > 0 } == true
