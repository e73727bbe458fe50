package drabenor.windows.state

import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser

fun messageShareRecipients(
    conversations: List<PalConversation>,
    users: List<PalUser>,
    query: String,
    channels: Boolean,
): List<MessageShareRecipient> {
    // U+0451 is folded to U+0435 here and in matches, so either spelling finds the other.
    val normalized = query.trim().removePrefix("@").lowercase().replace('\u0451', '\u0435')
    val words = normalized.split(Regex("\\s+")).filter(String::isNotEmpty)
    // Every query word must appear in the joined fields; an empty query matches every chat.
    fun matches(vararg parts: String?): Boolean = words.all { word ->
        parts.filterNotNull().joinToString(" ").lowercase().replace('\u0451', '\u0435').contains(word)
    }
    val chats = conversations.filter { it.canPost && !it.blocked && (it.kind == "channel") == channels }
    val result = chats.filter { matches(it.title, it.publicHandle, it.otherUser?.handle, it.otherUser?.displayName) }
        .map { MessageShareRecipient(conversation = it) }
        .toMutableList()
    // Users are offered only for a non-empty query outside channel mode, reusing an existing
    // direct chat when there is one.
    if (!channels && words.isNotEmpty()) {
        users.filter { matches(it.displayName, it.handle) }.forEach { user ->
            (chats.firstOrNull { it.kind == "direct" && it.otherUser?.id == user.id }
                ?.let { MessageShareRecipient(conversation = it) } ?: MessageShareRecipient(user = user))
                .also(result::add)
        }
    }
    // Chats are added first, so on a key clash the earlier entry is kept.
    return result.distinctBy(MessageShareRecipient::key)
}
