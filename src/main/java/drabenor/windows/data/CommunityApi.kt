/*
 * Wraps the conversation community endpoints as extension functions on DrabeNorApiClient. Each one
 * builds a path under /api/v1/conversations/{id}, picks the HTTP method, sends it through
 * arkObject and passes the JSON reply to a model parser. Ids placed in paths go through the
 * private id() encoder, and query strings come from communityQuery, which drops null or blank
 * values. Several writes choose the method from their arguments: a null body, policy or link id
 * means a read or a create, otherwise an update. Versioned writes copy the version from a model
 * the caller loaded earlier, so a load must come before a save.
 */
package drabenor.windows.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.model.PalConversationActionPage
import drabenor.windows.model.PalConversationTopic
import drabenor.windows.model.PalConversationTopicPage
import drabenor.windows.model.PalGeneralTopic
import drabenor.windows.model.PalGroupSendPermissions
import drabenor.windows.model.PalInviteCreatorPage
import drabenor.windows.model.PalInviteEntrantPage
import drabenor.windows.model.PalManagedInviteLink
import drabenor.windows.model.PalManagedInvitePage
import drabenor.windows.model.PalManagedMemberPage
import drabenor.windows.model.PalMemberActions
import drabenor.windows.model.PalMemberException
import drabenor.windows.model.PalReactionPolicy
import drabenor.windows.model.parseConversationActionPage
import drabenor.windows.model.parseConversationTopic
import drabenor.windows.model.parseConversationTopicPage
import drabenor.windows.model.parseGeneralTopic
import drabenor.windows.model.parseInviteCreators
import drabenor.windows.model.parseInviteEntrants
import drabenor.windows.model.parseManagedInviteLink
import drabenor.windows.model.parseManagedInvitePage
import drabenor.windows.model.parseManagedMemberPage

/**
 * The page size is fixed at 50. A blank query and a null cursor are left out of the URL, so the
 * first page is requested with only the limit.
 */
suspend fun DrabeNorApiClient.conversationTopics(token: String, id: String, query: String = "", cursor: String? = null): PalConversationTopicPage =
    parseConversationTopicPage(arkObject(token, "/api/v1/conversations/${id.id()}/topics?${communityQuery("limit" to "50", "q" to query, "cursor" to cursor)}"))

suspend fun DrabeNorApiClient.configureTopics(token: String, id: String, enabled: Boolean, membersCanCreate: Boolean): PalConversationTopicPage =
    parseConversationTopicPage(arkObject(token, "/api/v1/conversations/${id.id()}/topics/settings", "PUT", JSONObject().put("enabled", enabled).put("membersCanCreate", membersCanCreate)))

suspend fun DrabeNorApiClient.saveGeneralTopic(token: String, id: String, general: PalGeneralTopic): PalGeneralTopic =
    parseGeneralTopic(arkObject(token, "/api/v1/conversations/${id.id()}/topics/general", "PUT", JSONObject().put("title", general.title).put("closed", general.closed).put("hidden", general.hidden).put("version", general.version)))

/**
 * With no previous topic this creates one by POST to the collection and sends clientId. With a
 * previous topic it sends a PUT to that topic's id, adding closed and pinned. The same body object
 * is extended in either branch, so closed and pinned are ignored on create and clientId is ignored
 * on update. The title is trimmed before sending.
 */
suspend fun DrabeNorApiClient.saveTopic(token: String, id: String, title: String, icon: String, clientId: String, previous: PalConversationTopic? = null, closed: Boolean = false, pinned: Boolean = false): PalConversationTopic {
    val path = "/api/v1/conversations/${id.id()}/topics"
    val body = JSONObject().put("title", title.trim()).put("icon", icon)
    val result = previous?.let { arkObject(token, "$path/${it.id.id()}", "PUT", body.put("closed", closed).put("pinned", pinned)) }
        ?: arkObject(token, path, "POST", body.put("clientId", clientId))
    return parseConversationTopic(result)
}

/**
 * An unknown section fails the require with IllegalArgumentException. When administrative is false
 * the participants path is used, and takeIf turns section into null so communityQuery drops it.
 * The limit is clamped to the range 1 to 100: 0 becomes 1 and 500 becomes 100.
 */
suspend fun DrabeNorApiClient.managedMembers(token: String, id: String, section: String, query: String, cursor: String? = null, administrative: Boolean = true, limit: Int = 50): PalManagedMemberPage {
    require(section in setOf("members", "admins", "blocked", "requests", "restricted"))
    val path = if (administrative) "/api/v1/conversations/${id.id()}/administration/members" else "/api/v1/conversations/${id.id()}/participants"
    return parseManagedMemberPage(arkObject(token, "$path?${communityQuery(
        "section" to section.takeIf { administrative },
        "limit" to limit.coerceIn(1, 100).toString(),
        "q" to query,
        "cursor" to cursor,
    )}"))
}

/**
 * Unblocking is a DELETE on the member's ban entry.
 */
suspend fun DrabeNorApiClient.unblockMember(token: String, id: String, userId: String): JSONObject =
    arkObject(token, "/api/v1/conversations/${id.id()}/bans/${userId.id()}", method = "DELETE")

/**
 * The method must be GET, POST or DELETE. The result is the reply's pending flag, and optBoolean
 * gives false when that key is absent.
 */
suspend fun DrabeNorApiClient.joinRequest(token: String, id: String, method: String = "GET"): Boolean {
    require(method in setOf("GET", "POST", "DELETE"))
    return arkObject(token, "/api/v1/conversations/${id.id()}/join-request", method = method).optBoolean("pending")
}

suspend fun DrabeNorApiClient.decideJoinRequest(token: String, id: String, userId: String, approve: Boolean): JSONObject =
    arkObject(
        token,
        "/api/v1/conversations/${id.id()}/join-requests/${userId.id()}",
        method = "POST",
        body = JSONObject().put("approve", approve),
    )

/**
 * A null userId addresses the conversation-wide defaults, and a given one is appended as an
 * encoded segment: "a/b" becomes "/a%2Fb". A null body sends a GET, and any body sends it as a
 * PUT.
 */
suspend fun DrabeNorApiClient.memberPermissions(token: String, id: String, userId: String? = null, body: JSONObject? = null): JSONObject {
    val path = "/api/v1/conversations/${id.id()}/member-permissions${userId?.let { "/${it.id()}" }.orEmpty()}"
    return arkObject(token, path, if (body == null) "GET" else "PUT", body)
}

/**
 * Builds the update for the group's send permissions, echoing the loaded version.
 */
fun groupPermissionsBody(previous: PalGroupSendPermissions, allowed: Set<String>, actions: PalMemberActions, slowMode: Int): JSONObject =
    JSONObject()
        .put("allowed", JSONArray(allowed.toList()))
        .put("version", previous.version)
        .apply {
            // Actions are sent only when the loaded permissions reported support for them.
            if (previous.actionsSupported) put("actions", actions.json())
            // Slow mode is sent only when the loaded permissions had a value, so it is never added
            // to a group that lacked one.
            if (previous.slowModeSeconds != null) put("slowModeSeconds", slowMode)
        }

/**
 * A null until is written as JSONObject.NULL because org.json's put with null removes the key
 * instead of sending null. Both the exception's version and the default version are echoed back.
 */
fun memberExceptionBody(previous: PalMemberException, denied: Set<String>, until: String?, deniedActions: Set<String>): JSONObject =
    JSONObject()
        .put("denied", JSONArray(denied.toList()))
        .put("until", until ?: JSONObject.NULL)
        .put("version", previous.version)
        .put("defaultVersion", previous.defaultVersion)
        .apply { if (previous.actionsSupported) put("deniedActions", JSONArray(deniedActions.toList())) }

/**
 * With no policy this reads the settings by GET with no body. Otherwise it writes the policy's
 * JSON by PUT.
 */
suspend fun DrabeNorApiClient.reactionSettings(token: String, id: String, policy: PalReactionPolicy? = null): JSONObject =
    arkObject(token, "/api/v1/conversations/${id.id()}/reaction-settings", if (policy == null) "GET" else "PUT", policy?.json())

/**
 * The category, actor, query and cursor are each omitted when null or blank.
 */
suspend fun DrabeNorApiClient.conversationActions(token: String, id: String, category: String, actor: String?, query: String, cursor: String?): PalConversationActionPage =
    parseConversationActionPage(arkObject(token, "/api/v1/conversations/${id.id()}/administration/actions?${communityQuery("category" to category, "actor" to actor, "q" to query, "cursor" to cursor)}"))

/**
 * Revoked is always present as "true" or "false". Cursor and creator appear only when set.
 */
suspend fun DrabeNorApiClient.inviteLinks(token: String, id: String, revoked: Boolean, cursor: String? = null, creator: String? = null): PalManagedInvitePage =
    parseManagedInvitePage(arkObject(token, "/api/v1/conversations/${id.id()}/invite-links?${communityQuery("revoked" to revoked.toString(), "cursor" to cursor, "creator" to creator)}"))

internal suspend fun DrabeNorApiClient.inviteCreators(token: String, id: String, query: String, cursor: String?): PalInviteCreatorPage =
    parseInviteCreators(arkObject(token, "/api/v1/conversations/${id.id()}/invite-link-creators?${communityQuery("q" to query, "cursor" to cursor)}"))

/**
 * A null linkId creates a link by POST to the collection, and a given one updates that link by
 * PUT.
 */
suspend fun DrabeNorApiClient.saveInviteLink(token: String, id: String, linkId: String?, body: JSONObject): PalManagedInviteLink =
    parseManagedInviteLink(arkObject(
        token,
        "/api/v1/conversations/${id.id()}/invite-links${linkId?.let { "/${it.id()}" }.orEmpty()}",
        method = if (linkId == null) "POST" else "PUT",
        body = body,
    ))

/**
 * The link's loaded version is sent with the revoke request.
 */
suspend fun DrabeNorApiClient.revokeInviteLink(token: String, id: String, link: PalManagedInviteLink): PalManagedInviteLink =
    parseManagedInviteLink(arkObject(
        token,
        "/api/v1/conversations/${id.id()}/invite-links/${link.id.id()}/revoke",
        method = "POST",
        body = JSONObject().put("version", link.version),
    ))

internal suspend fun DrabeNorApiClient.inviteEntrants(token: String, id: String, linkId: String, cursor: String?): PalInviteEntrantPage =
    parseInviteEntrants(arkObject(token, "/api/v1/conversations/${id.id()}/invite-links/${linkId.id()}/members?${communityQuery("cursor" to cursor)}"))

/**
 * With a link this deletes that one link and sends its version. With no link it deletes on the
 * collection path filtered by creator, with no body, and a null creator leaves the query part
 * empty.
 */
suspend fun DrabeNorApiClient.deleteInviteLinks(token: String, id: String, link: PalManagedInviteLink?, creator: String? = null): JSONObject =
    arkObject(
        token,
        "/api/v1/conversations/${id.id()}/invite-links${link?.let { "/${it.id.id()}" } ?: "?${communityQuery("creator" to creator)}"}",
        method = "DELETE",
        body = link?.let { JSONObject().put("version", it.version) },
    )

/**
 * URLEncoder applies form encoding, so a space becomes "+" and "/" becomes "%2F". This encoder is
 * used both for path segments and for query values.
 */
private fun String.id(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

// Joins the non-blank fields into an URL-encoded query string.
private fun communityQuery(vararg fields: Pair<String, String?>): String = fields
    .filter { !it.second.isNullOrBlank() }
    .joinToString("&") { "${it.first}=${it.second!!.id()}" }
