/*
 * Holds the pure rules and parsers behind group conversation topics. Show rules decide whether the
 * ordinary message view or the topic list appears, which realtime events should refresh that list,
 * and who may post or open topic settings. The JSON parsers build topic pages, topics and the
 * general topic. findTopicSettings walks those pages by cursor until it finds one topic by id.
 * cachedThreadTree works out, from message links, every cached message that goes away with a
 * thread root. No state is shared, and every input comes from the caller.
 */
package drabenor.windows.model

import org.json.JSONObject
import drabenor.windows.data.parseMessage

/**
 * A null enabled value does not count as disabled, so a group member whose topic setting is
 * unknown still gets the topic list.
 */
internal fun showOrdinaryConversation(
    kind: String,
    role: String,
    inThread: Boolean,
    general: Boolean,
    enabled: Boolean?,
    exactMessageFocus: Boolean = false,
): Boolean {
    // Only group members outside any topic view, with topics not explicitly disabled, see the topic list instead.
    return kind != "group" || role == "guest" || inThread || general || enabled == false || exactMessageFocus
}

/**
 * While editing, the mode already shown is kept, so a refresh cannot switch the view. Otherwise
 * the received value wins, even when it is null.
 */
internal fun topicModeAfterRefresh(
    shown: Boolean?,
    received: Boolean?,
    editing: Boolean,
): Boolean? = if (editing) shown else received

/**
 * Null or blank event ids never match, even when the active id is also null, and non-group
 * conversations never refresh the list.
 */
internal fun topicListEventMatches(
    type: String,
    eventConversationId: String?,
    activeConversationId: String?,
    kind: String?,
): Boolean = kind == "group" && !eventConversationId.isNullOrBlank() &&
    eventConversationId == activeConversationId &&
    type in setOf(
        "topics.changed",
        "conversation.changed",
        "message.new",
        "message.updated",
        "message.deleted",
        "message.read",
        "thread.changed",
        "thread.message.new",
        "thread.message.updated",
        "thread.message.deleted",
        "thread.viewer.changed",
    )

/**
 * Only message-sourced threads need an open summary that allows replies. Any other source kind,
 * null included, depends on conversationCanPost alone.
 */
internal fun canPostInMessageThread(
    conversationCanPost: Boolean,
    sourceKind: String?,
    summary: PalMessageThreadSummary?,
): Boolean =
    conversationCanPost &&
        (sourceKind != "message" || (summary != null && summary.status == "open" && summary.canReply))

/**
 * Absent counters stay null instead of 0, which is how generalTopicListSummary tells that the
 * server sent no counts. Present counters are clamped at 0.
 */
internal fun parseGeneralTopic(json: JSONObject): PalGeneralTopic =
    PalGeneralTopic(
        title = json.optString("title", "Общая"),
        closed = json.optBoolean("closed"),
        hidden = json.optBoolean("hidden"),
        canManage = json.optBoolean("canManage"),
        version = json.optLong("version"),
        lastMessage = json.optJSONObject("lastMessage")?.let(::parseMessage),
        updatedAt = json.optString("updatedAt"),
        unreadCount = if (json.has("unreadCount")) json.optInt("unreadCount").coerceAtLeast(0) else null,
        addressedUnread = if (json.has("addressedUnread")) json.optInt("addressedUnread").coerceAtLeast(0) else null,
    )

/**
 * The topic's own data is kept whenever unreadCount is present, even if addressedUnread is null.
 * Only a missing unreadCount pulls all four fields from the conversation.
 */
internal fun generalTopicListSummary(topic: PalGeneralTopic, conversation: PalConversation): PalGeneralTopic =
    if (topic.unreadCount != null) {
        topic
    } else {
        topic.copy(
            lastMessage = conversation.lastMessage,
            updatedAt = conversation.updatedAt,
            unreadCount = conversation.unread,
            addressedUnread = conversation.addressedUnread,
        )
    }

/**
 * A non-blank query is trimmed and matched case-insensitively, and it can match hidden topics.
 * With no query, hidden topics appear only when revealed.
 */
internal fun generalTopicVisible(topic: PalGeneralTopic, query: String, revealed: Boolean): Boolean =
    if (query.isNotBlank()) topic.title.contains(query.trim(), ignoreCase = true) else !topic.hidden || revealed

/**
 * A missing general topic does not block posting; only closed == true does.
 */
internal fun canPostInGeneralTopic(conversationCanPost: Boolean, general: PalGeneralTopic?): Boolean =
    conversationCanPost && general?.closed != true

internal fun canOpenTopicSettings(
    conversation: PalConversation,
    sourceKind: String?,
    summary: PalMessageThreadSummary?,
    general: PalGeneralTopic?,
): Boolean = conversation.kind == "group" &&
    canManageConversationTopics(conversation.role, conversation.adminPermissions) &&
    when (sourceKind) {
        // With no source kind, the general topic is the target. A message source qualifies only
        // when its summary carries a topic title.
        null -> general?.canManage == true
        "message" -> sourceKind == "message" && summary?.topicTitle != null
        else -> false
    }

internal suspend fun findTopicSettings(
    topicId: String,
    title: String,
    load: suspend (query: String, cursor: String?) -> PalConversationTopicPage?,
): PalConversationTopic? {
    // The search text is the title cut to 120 characters.
    val query = title.take(120)
    var cursor: String? = null
    val visited = mutableSetOf<String>()
    do {
        val page = load(query, cursor) ?: return null
        page.topics.firstOrNull { it.id == topicId }?.let { return it }
        // A cursor seen before becomes null and ends the loop. For example, cursors a, b, a stop
        // after the page loaded with b.
        cursor = page.nextCursor?.takeIf(visited::add)
    } while (cursor != null)
    return null
}

/**
 * The summary changes only when its root message is this topic and it is itself a topic, meaning
 * topicTitle is non-null.
 */
internal fun PalMessageThreadSummary.withSavedTopic(topic: PalConversationTopic): PalMessageThreadSummary =
    if (rootMessageId != topic.id || topicTitle == null) {
        this
    } else {
        copy(
            status = if (topic.closed) "closed" else "open",
            canManage = topic.canManage,
            canReply = !topic.closed && (canReply || status == "closed"),
            topicTitle = topic.title,
            topicIcon = topic.icon,
        )
    }

/**
 * getString throws when id or title is missing; every other field falls back to a default.
 */
internal fun parseConversationTopic(json: JSONObject): PalConversationTopic =
    PalConversationTopic(
        id = json.getString("id"),
        title = json.getString("title"),
        icon = json.optString("icon"),
        pinned = json.optBoolean("pinned"),
        closed = json.optBoolean("closed"),
        canManage = json.optBoolean("canManage"),
        replyCount = json.optInt("replyCount"),
        unreadCount = json.optInt("unreadCount"),
        canDelete = json.optBoolean("canDelete"),
        notificationMode = PalThreadNotificationMode.fromWire(json.optString("notificationMode")).wire,
        lastMessage = json.optJSONObject("lastMessage")?.let(::parseMessage),
        updatedAt = json.optString("updatedAt"),
        addressedUnread = json.optInt("addressedUnread").coerceAtLeast(0),
    )

internal fun PalMessage.threadCacheLink(): PalThreadCacheLink = PalThreadCacheLink(
    id,
    threadPostId,
    supplementToId,
    threadSummary?.parentTopicId,
)

internal fun cachedThreadTree(
    rootId: String,
    links: List<PalThreadCacheLink>,
): PalCachedThreadTree {
    // Grows the removed set until every message reachable through thread, supplement or topic links is included.
    val removed = mutableSetOf(rootId)
    // Repeats until a pass adds nothing, so chains resolve in any link order. For example, with
    // root r, m1 threaded on r and m2 supplementing m1, both end up removed.
    do {
        val before = removed.size
        for (link in links) {
            if (link.threadId in removed || link.supplementId in removed || link.parentTopicId in removed) {
                removed += link.id
            }
        }
    } while (removed.size != before)
    val roots = mutableSetOf(rootId)
    // Thread ids found in removed are roots, and so is every message that sits directly under a
    // removed topic.
    for (link in links) {
        if (link.threadId in removed) {
            roots += requireNotNull(link.threadId)
        }
        if (link.parentTopicId in removed) {
            roots += link.id
        }
    }
    return PalCachedThreadTree(removed, roots)
}

internal fun parseConversationTopicPage(json: JSONObject): PalConversationTopicPage {
    val rows = json.optJSONArray("topics")
    return PalConversationTopicPage(
        enabled = json.optBoolean("enabled"),
        membersCanCreate = json.optBoolean("membersCanCreate", true),
        canCreate = json.optBoolean("canCreate"),
        canConfigure = json.optBoolean("canConfigure"),
        topics = List(rows?.length() ?: 0) { index -> parseConversationTopic(rows!!.getJSONObject(index)) },
        nextCursor = json.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" },
        general = json.optJSONObject("general")?.let(::parseGeneralTopic),
    )
}
