/*
 * Opens a direct conversation by handle, preferring a contact already known from loaded
 * conversations over a server search, then reports success or a friendly error through onResult.
 */
package drabenor.windows.state

import drabenor.windows.model.RootDestination

internal suspend fun DesktopController.openDirectByHandleBody(
    normalized: String,
    onResult: (ok: Boolean, errorMessage: String?) -> Unit,
) {
        // busy stays set until the finally block clears it and publishes again, on success or
        // failure alike.
        busy = true
        publish()
        try {
            val signedIn = checkNotNull(session) { "Сначала войдите в ПалКонт" }
            val currentApi = checkNotNull(api) { "Защищённый канал ПалКонт пока недоступен" }
            val cached = conversations.asSequence()
                .mapNotNull { it.otherUser }
                .firstOrNull { it.handle.trim().trimStart('@').equals(normalized, ignoreCase = true) }
            val user = cached ?: currentApi.searchUsers(signedIn.token, normalized).firstOrNull {
                it.handle.trim().trimStart('@').equals(normalized, ignoreCase = true)
            } ?: error("Контакт @$normalized не найден")
            val conversation = currentApi.directConversation(signedIn.token, user.id)
            upsertConversation(conversation)
            destination = RootDestination.CHATS
            openConversation(conversation)
            onResult(true, null)
        } catch (error: Throwable) {
            val message = friendlyMessage(error)
            errorMessage = message
            onResult(false, message)
        } finally {
            busy = false
            publish()
        }
}
