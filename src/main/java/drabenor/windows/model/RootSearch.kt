/*
 * Builds the ranked hit list for the desktop root search from local conversations, contacts and,
 * in network modes, cached remote and message-history results. The query is parsed once, then each
 * source appends hits tagged with a section (0 for local, 1 for history, 2 for remote-only), a
 * rank from palSearchMatchRank and a per-source fallback order. Remote and history results are
 * used only when their stored query and scope equal the current ones, so responses for an earlier
 * query are ignored. The collected hits are deduplicated by key, sorted and capped at 100.
 */
package drabenor.windows.model

/**
 * Any other mode, including "all" and "subscriptions", accepts every conversation. "new" matches
 * only when channel is true, so in chat scope it filters out all conversations.
 */
fun rootSearchModeMatches(
    conversation: PalConversation,
    mode: String,
    channel: Boolean,
): Boolean = when (mode) {
    "favorites" -> conversation.favorite
    "unread" -> conversation.unread > 0 || conversation.addressedUnread > 0
    "contacts" -> conversation.kind == "direct"
    "new" -> channel && (conversation.unread > 0 || conversation.addressedUnread > 0)
    "managed" -> conversation.canManage
    else -> true
}

/**
 * Network modes add contacts, history and remote results, and they drop message text and
 * attachment names from conversation matching.
 */
fun rootSearchUsesNetwork(mode: String): Boolean = mode in setOf("all", "subscriptions")

fun buildDesktopRootSearchResults(
    query: String,
    scope: PalSearchScope,
    mode: String,
    currentUserId: String?,
    conversations: List<PalConversation>,
    contacts: List<PalUser> = emptyList(),
    remote: PalGlobalSearchResults? = null,
    history: PalHistorySearchResults? = null,
): List<DesktopRootSearchHit> {
    val parsed = parsePalSearchInput(query)
    // A blank normalized query returns no hits, so no source is consulted.
    if (parsed.normalized.isBlank()) return emptyList()
    val channelScope = scope == PalSearchScope.CHANNELS
    val networkMode = rootSearchUsesNetwork(mode)
    val localById = conversations.associateBy { it.id }
    // These are the peers of local direct chats. Contacts and remote users with these ids are
    // skipped because their chat already appears as a hit.
    val localDirectPeerIds = conversations.mapNotNull { it.otherUser?.id }.toSet()
    val contactIds = contacts.map { it.id }.toSet()
    val output = mutableListOf<DesktopRootSearchHit>()
    // fallbackOrder counts only the conversations that pass the filter, so the input list order
    // breaks ties between equal ranks.
    conversations
        .filter { it.kind.matchesScope(channelScope) && rootSearchModeMatches(it, mode, channelScope) }
        .forEachIndexed { fallbackOrder, conversation ->
            conversation.matchRank(parsed, networkMode)?.let { rank ->
                output += conversation.toRootSearchHit(
                    section = 0,
                    rank = rank,
                    order = fallbackOrder,
                )
            }
        }
    // The 10_000 order offset below places a contact after every local conversation that has the
    // same section and rank.
    if (!channelScope && (networkMode || mode == "contacts")) {
        contacts
            .distinctBy { it.id }
            .filter { it.id != currentUserId && it.id !in localDirectPeerIds }
            .forEachIndexed { fallbackOrder, user ->
                user.matchRank(parsed)?.let { rank ->
                    output += DesktopRootSearchHit(
                        key = "user:${user.id}",
                        title = user.displayName,
                        subtitle = "@${user.handle.trimStart('@')} · контакт ПалКонт",
                        section = 0,
                        rank = rank,
                        order = 10_000 + fallbackOrder,
                        user = user,
                    )
                }
            }
    }
    // parsed.ready gates both cached sources.
    if (networkMode && parsed.ready) {
        // Handle-only queries skip message history.
        if (!parsed.handleOnly && history != null && history.query == parsed.normalized && history.scope == scope) {
            // Each history hit's rank is its index among scope-matching hits, so the server's
            // order is kept inside section 1.
            history.hits.filter { it.conversationKind.matchesScope(channelScope) }.forEachIndexed { fallbackOrder, remote ->
                output += DesktopRootSearchHit(
                    key = "history:${remote.conversationId}:${remote.messageId}",
                    title = remote.conversationTitle,
                    subtitle = remote.snippet,
                    section = 1,
                    rank = fallbackOrder,
                    order = fallbackOrder,
                    conversation = localById[remote.conversationId],
                    history = remote,
                )
            }
        }
        if (remote != null && remote.query == parsed.normalized && remote.scope == scope) {
            remote.conversations
                .filter { it.kind.matchesScope(channelScope) }
                .forEachIndexed { fallbackOrder, remoteConversation ->
                    val local = localById[remoteConversation.id]
                    // When a local copy exists it is preferred and goes into section 0. Its key
                    // "conversation:id" equals the local hit's key, so if the local pass already
                    // added it, that earlier hit survives deduplication.
                    val conversation = local ?: remoteConversation
                    output += conversation.toRootSearchHit(
                        section = if (local != null) 0 else 2,
                        rank = conversation.matchRank(parsed, true) ?: (20 + fallbackOrder),
                        order = fallbackOrder,
                    )
                }
            if (!channelScope) {
                remote.users
                    .filter { it.id != currentUserId && it.id !in localDirectPeerIds && it.id !in contactIds }
                    .forEachIndexed { fallbackOrder, user ->
                        val subtitle = listOf(
                            "@${user.handle.trimStart('@')}",
                            user.dating.city,
                            user.bio,
                        ).filter(String::isNotBlank)
                            .joinToString(" · ")
                        output += DesktopRootSearchHit(
                            key = "user:${user.id}",
                            title = user.displayName,
                            subtitle = subtitle,
                            section = 2,
                            rank = user.matchRank(parsed) ?: (20 + fallbackOrder),
                            order = fallbackOrder,
                            user = user,
                            profileOnly = true,
                        )
                    }
            }
        }
    }
    // distinctBy keeps the first hit added for each key. After that, sorting orders hits by
    // section, then rank, then order, then title.
    return output
        .distinctBy { it.key }
        .sortedWith(compareBy<DesktopRootSearchHit> { it.section }.thenBy { it.rank }.thenBy { it.order }.thenBy { it.title })
        .take(100)
}

/**
 * Channel scope accepts only kind "channel". Every other scope accepts all kinds except "channel".
 */
private fun String.matchesScope(channel: Boolean): Boolean = if (channel) this == "channel" else this != "channel"

/**
 * A user is matched on handle and display name, plus the bio and profile texts as extra fields.
 */
private fun PalUser.matchRank(input: PalSearchInput): Int? = palSearchMatchRank(
    input,
    handle,
    displayName,
    listOf(
        bio,
        dating.city,
        dating.about,
        dating.interests.joinToString(" "),
        dating.goals.joinToString(" "),
        dating.lookingForText,
    ),
    1,
)

// Network searches skip the last message text and attachment names.
private fun PalConversation.matchRank(input: PalSearchInput, networkContent: Boolean): Int? = palSearchMatchRank(
    input,
    publicHandle ?: otherUser?.handle,
    title,
    buildList<String?> {
        add(description)
        add(otherUser?.displayName)
        if (!networkContent) {
            add(lastMessage?.text)
            addAll((lastMessage?.attachments ?: emptyList()).map { it.name })
        }
    },
    1,
)

private fun PalConversation.toRootSearchHit(section: Int, rank: Int, order: Int): DesktopRootSearchHit {
    // The subtitle is the first non-blank value among the last message text and the description.
    // If both are blank or null, it falls back to a fixed label chosen by kind.
    val subtitle = lastMessage?.text?.takeIf(String::isNotBlank)
        ?: description?.takeIf(String::isNotBlank)
        ?: if (kind == "channel") "Канал ПалКонт" else "Чат ПалКонт"
    return DesktopRootSearchHit(
        key = "conversation:$id",
        title = title,
        subtitle = subtitle,
        section = section,
        rank = rank,
        order = order,
        conversation = this,
    )
}
