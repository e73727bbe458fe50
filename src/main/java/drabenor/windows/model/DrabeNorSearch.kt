/*
 * Ranks users and conversations against a search query, either from locally known data or by
 * merging two result sets. The local entry point gathers users from conversations and visible
 * messages. The merge entry point concatenates primary and secondary results and records which ids
 * came from secondary. Both then go through one private ranking routine, which parses the query,
 * filters by scope, removes duplicate ids keeping the first occurrence, scores each entry, sorts
 * by rank and then input position, and truncates to the limit.
 */
package drabenor.windows.model


fun localPalGlobalSearch(
    query: String,
    scope: PalSearchScope,
    currentUserId: String?,
    conversations: List<PalConversation>,
    visibleMessages: List<PalMessage> = emptyList(),
    limit: Int = 20
): PalGlobalSearchResults {
    // The same user can be added several times, as other user, member or sender; the ranking step
    // later keeps only the first occurrence of each id.
    val knownUsers = buildList {
        conversations.forEach { conversation ->
            conversation.otherUser?.let { add(it) }
            addAll(conversation.members)
            conversation.lastMessage?.sender?.let { add(it) }
        }
        visibleMessages.forEach { add(it.sender) }
    }
    return rankedPalGlobalSearch(
        query = query,
        scope = scope,
        currentUserId = currentUserId,
        users = knownUsers,
        conversations = conversations,
        limit = limit
    )
}

fun mergePalGlobalSearchResults(
    query: String,
    scope: PalSearchScope,
    currentUserId: String?,
    primary: PalGlobalSearchResults,
    secondary: PalGlobalSearchResults,
    limit: Int = 20
): PalGlobalSearchResults {
    // Primary entries come first, so when an id appears in both sets the primary copy is kept and
    // its position is used.
    val users = primary.users + secondary.users
    val conversations = primary.conversations + secondary.conversations
    // Only secondary ids get the fallback rank, so an unmatched secondary item still appears while
    // an unmatched primary item is dropped.
    return rankedPalGlobalSearch(
        query = query,
        scope = scope,
        currentUserId = currentUserId,
        users = users,
        conversations = conversations,
        limit = limit,
        backendUserIds = secondary.users.map { it.id }.toSet(),
        backendConversationIds = secondary.conversations.map { it.id }.toSet()
    )
}

private fun rankedPalGlobalSearch(
    query: String,
    scope: PalSearchScope,
    currentUserId: String?,
    users: List<PalUser>,
    conversations: List<PalConversation>,
    limit: Int,
    backendUserIds: Set<String> = emptySet(),
    backendConversationIds: Set<String> = emptySet()
): PalGlobalSearchResults {
    val searchInput = parsePalSearchInput(query)
    // An input that is not ready yields empty lists that still carry the normalized query and the
    // scope.
    if (!searchInput.ready) {
        return PalGlobalSearchResults(query = searchInput.normalized, scope = scope)
    }

    // The CHANNELS scope never returns users.
    val rankedUsers = if (scope in listOf(PalSearchScope.ALL, PalSearchScope.CHATS, PalSearchScope.PEOPLE)) {
        users
            .distinctBy { it.id }
            .filterNot { it.id == currentUserId }
            .mapIndexedNotNull { index, user ->
                val localRank = palSearchMatchRank(
                    input = searchInput,
                    handle = user.handle,
                    title = user.displayName,
                    details = listOf(
                        user.bio,
                        user.dating.city,
                        user.dating.about,
                        user.dating.interests.joinToString(" "),
                        user.dating.goals.joinToString(" "),
                        user.dating.lookingForText
                    )
                )
                // Backend hits without a local match are ranked by their position
                val rank = localRank ?: if (user.id in backendUserIds) 20 + index else null
                // Index counts positions after duplicate and current-user removal, so a
                // backend-only user at index 3 gets rank 23; order then breaks ties between equal
                // ranks.
                rank?.let { RankedValue(rank = it, order = index, value = user) }
            }
            .sortedWith(compareBy<RankedValue<PalUser>> { it.rank }.thenBy { it.order })
            .take(limit)
            .map { it.value }
    } else {
        emptyList()
    }

    // The PEOPLE scope never returns conversations.
    val rankedConversations = if (scope == PalSearchScope.PEOPLE) {
        emptyList()
    } else {
        conversations
            .asSequence()
            .filter { conversation ->
                when (scope) {
                    // Kind is compared with a literal string, so CHATS takes every kind other than
                    // "channel" and ALL takes every kind.
                    PalSearchScope.CHANNELS -> conversation.kind == "channel"
                    PalSearchScope.CHATS -> conversation.kind != "channel"
                    else -> true
                }
            }
            .distinctBy { it.id }
            .mapIndexedNotNull { index, conversation ->
                val localRank = palSearchMatchRank(
                    input = searchInput,
                    handle = conversation.publicHandle ?: conversation.otherUser?.handle,
                    title = conversation.title,
                    details = listOf(
                        conversation.description,
                        conversation.otherUser?.displayName,
                        conversation.linkedChatTitle,
                        conversation.linkedChatHandle,
                        conversation.linkedChannelTitle,
                        conversation.linkedChannelHandle
                    )
                )
                // Index counts positions after scope filtering and duplicate removal, so the first
                // kept backend-only conversation gets rank 20.
                val rank = localRank ?: if (conversation.id in backendConversationIds) 20 + index else null
                rank?.let { RankedValue(rank = it, order = index, value = conversation) }
            }
            .sortedWith(compareBy<RankedValue<PalConversation>> { it.rank }.thenBy { it.order })
            .take(limit)
            .map { it.value }
            .toList()
    }

    return PalGlobalSearchResults(
        query = searchInput.normalized,
        scope = scope,
        users = rankedUsers,
        conversations = rankedConversations
    )
}

/**
 * Pairs a score with its input position so that equal ranks keep their original order.
 */
private data class RankedValue<T>(val rank: Int, val order: Int, val value: T)
