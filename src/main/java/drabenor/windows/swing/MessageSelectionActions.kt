/*
 * Builds the popup actions for a selection of messages in one conversation: share, copy,
 * favorites, select all, per-author selection, report, block and an optional delete. Which actions
 * are enabled is decided once, from the selection when the menu is built. Each action reads the
 * controller only when it is clicked. Results flow back through onSelection, onClear and
 * onChanged.
 */
package drabenor.windows.swing

import java.awt.Component
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.canBlockMessageAuthor
import drabenor.windows.model.canCopyMessage
import drabenor.windows.model.canSelectMessage
import drabenor.windows.model.messagesPlainText
import drabenor.windows.state.DesktopController

internal fun selectedMessageActions(
    parent: Component,
    controller: DesktopController,
    selected: List<PalMessage>,
    messages: List<PalMessage>,
    conversation: PalConversation,
    onSelection: (Set<String>) -> Unit,
    onClear: () -> Unit,
    includeDelete: Boolean = false,
    onChanged: () -> Unit = {}
): List<PopupAction> {
    // The token is captured once. A session that was null at build time and is still null compares
    // equal, so the actions still run.
    val ownerToken = controller.session?.token
    // Actions are ignored once the session has changed since the menu was built.
    fun item(
        title: String,
        glyph: Glyph,
        enabled: Boolean = true,
        destructive: Boolean = false,
        action: () -> Unit
    ): PopupAction = PopupAction(title, glyph, destructive, enabled) {
        if (controller.session?.token == ownerToken) action()
    }

    // An empty selection, or any message that is not both selectable and copyable, disables share,
    // copy and favorites together.
    val shareable = selected.isNotEmpty() && selected.all { canSelectMessage(it) && canCopyMessage(it) }
    return buildList {
        add(item("Поделиться", Glyph.SHARE, shareable) {
            showMessageShareDialog(parent, controller, selected, controller.conversations, onClear)
        })
        add(item("Копировать текст", Glyph.COPY, shareable) {
            copyText(selected.messagesPlainText())
            controller.showNotice("Текст скопирован")
        })
        add(item("В Избранное", Glyph.STAR, shareable) {
            controller.saveMessagesToFavorites(selected) { ok, error ->
                if (ok) onClear() else controller.showNotice(error ?: "Не удалось сохранить сообщения")
            }
        })
        // This action is always enabled. It replaces the selection with the ids of every
        // selectable message in the list, not just the ones already selected.
        add(item("Выбрать все сообщения", Glyph.CHECK_ALL) {
            onSelection(messages.filter(::canSelectMessage).map { it.id }.toSet())
        })
        // This is non-null only when all selected messages share one sender id, that sender is not
        // the signed-in user, and the id lacks the conversation: prefix. Two senders, or an empty
        // selection, give null.
        val author = selected.map { it.sender }.distinctBy { it.id }.singleOrNull()
            ?.takeIf { it.id != controller.session?.user?.id && !it.id.startsWith("conversation:") }
        if (author != null) {
            add(item("Выбрать сообщения этого автора", Glyph.PERSON) {
                onSelection(messages.filter { it.sender.id == author.id && canSelectMessage(it) }.map { it.id }.toSet())
            })
            add(item("Пожаловаться", Glyph.GAVEL, destructive = true) {
                // first() cannot fail here, because a non-null author means at least one message
                // is selected.
                showMessageSenderSafety(parent, controller, conversation, selected.first(), true)
            })
            if (canBlockMessageAuthor(conversation, selected.first())) {
                add(item("Заблокировать пользователя", Glyph.BLOCK, destructive = true) {
                    showMessageSenderSafety(parent, controller, conversation, selected.first())
                })
            }
        }
        if (includeDelete) {
            // An empty selection disables delete. With the delete_messages admin permission any
            // message qualifies; otherwise every message must be mine.
            val deleteEnabled = selected.isNotEmpty() && selected.all {
                it.mine || conversation.adminPermissions.contains("delete_messages")
            }
            add(item("Удалить", Glyph.DELETE, deleteEnabled, destructive = true) {
                // If the user declines the confirmation, the action returns before any delete
                // request is sent.
                if (!confirmAction(parent, "Удалить выбранные сообщения?", "Будет удалено сообщений: ${selected.size}. Для всех участников. Действие нельзя отменить.")) return@item
                controller.bulkDeleteMessages(selected) { ok, error ->
                    if (ok) {
                        onClear()
                        onChanged()
                    } else {
                        controller.showNotice(error ?: "Не удалось удалить сообщения")
                    }
                }
            })
        }
    }
}
