package drabenor.windows.swing

import java.awt.Component
import javax.swing.JOptionPane
import drabenor.windows.localization.UiDialogs
import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController

/**
 * Labels and toggles read the conversation as it was when the menu was built. Each lambda inverts
 * that snapshot, so the list must be rebuilt after any state change.
 */
fun conversationPopupActions(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
): List<PopupAction> = buildList {
    add(PopupAction("Информация", Glyph.INFO) { showConversationProfileDialog(parent, controller, conversation) })
    add(PopupAction(
        if (conversation.favorite) "Убрать из избранного" else "В избранное",
        Glyph.STAR,
    ) { controller.updateConversationState(conversation, favorite = !conversation.favorite) })
    add(PopupAction(
        if (conversation.pinned) "Открепить" else "Закрепить",
        Glyph.PIN,
    ) { controller.updateConversationState(conversation, pinned = !conversation.pinned) })
    add(PopupAction(
        if (conversation.unread > 0) "Отметить прочитанным" else "Отметить непрочитанным",
        Glyph.CHECK_CIRCLE,
    ) {
        // The two directions use different calls: reading goes through markConversationRead, while
        // unread is only a state flag.
        if (conversation.unread > 0) controller.markConversationRead(conversation)
        else controller.updateConversationState(conversation, unread = true)
    })
    add(PopupAction(
        if (conversation.muted) "Включить уведомления" else "Отключить уведомления",
        if (conversation.muted) Glyph.NOTIFICATIONS else Glyph.NOTIFICATIONS_OFF,
    ) { controller.updateConversationState(conversation, muted = !conversation.muted) })
    add(PopupAction(
        if (conversation.archived) "Вернуть из архива" else "В архив",
        if (conversation.archived) Glyph.UNARCHIVE else Glyph.ARCHIVE,
    ) { controller.updateConversationState(conversation, archived = !conversation.archived) })
    // A channel offers its discussion when comments are enabled or a linked chat exists.
    if (conversation.kind == "channel" && (conversation.commentsEnabled || !conversation.linkedChatId.isNullOrBlank())) {
        add(PopupAction("Открыть обсуждение", Glyph.CHAT) { openDiscussion(conversation, parent, controller) })
    }
    val canManageAutoDelete = (conversation.kind == "direct" && conversation.role != "guest") ||
        (conversation.kind == "group" && conversation.adminPermissions.contains("manage_auto_delete"))
    if (canManageAutoDelete) {
        add(PopupAction("Автоудаление: ${autoDeleteLabel(conversation.autoDeletePeriod)}", Glyph.DELETE_SWEEP) {
            showAutoDeleteDialog(parent, controller, conversation)
        })
    }
    if (conversation.canManage && conversation.kind in setOf("group", "channel")) {
        add(PopupAction(
            if (conversation.kind == "channel") "Настройки канала" else "Настройки группы",
            Glyph.SETTINGS,
        ) { showManagedConversationDialog(parent, controller, conversation) })
        if (conversation.adminPermissions.contains("edit_profile")) {
            add(PopupAction("Переименовать", Glyph.EDIT) {
                promptText(parent, "Переименовать", "Название", conversation.title)?.let { controller.renameConversation(conversation, it) }
            })
        }
        if (conversation.adminPermissions.contains("manage_streams")) {
            add(PopupAction("Создать ПалЭфир", Glyph.VIDEO) { showCreateLiveSession(parent, controller) { controller.refresh() } })
        }
        if (conversation.role == "owner" || conversation.adminPermissions.contains("manage_admins")) {
            add(PopupAction("Роли и участники", Glyph.PEOPLE) { showAdvancedMemberManager(parent, controller, conversation) { controller.refresh() } })
        }
        if (conversation.kind == "channel") {
            if (conversation.canPost) {
                add(PopupAction("Предложения авторов", Glyph.INBOX) { showChannelProposalQueue(parent, controller, conversation) })
            }
            if (conversation.adminPermissions.contains("delete_messages")) {
                add(PopupAction("Модерация авторов", Glyph.GAVEL) { showAuthorModeration(parent, controller, conversation) })
            }
        }
    } else if (conversation.kind == "channel" && !conversation.canPost) {
        add(PopupAction("Предложить публикацию", Glyph.EDIT) { showChannelProposalComposer(parent, controller, conversation) })
    }
    if (conversation.kind == "direct") {
        add(PopupAction(
            if (conversation.blockedByMe) "Разблокировать" else "Заблокировать",
            Glyph.BLOCK,
            destructive = !conversation.blockedByMe,
        ) {
            // Only blocking asks for confirmation and is marked destructive. Unblocking applies at
            // once.
            if (conversation.blockedByMe || confirmAction(parent, "Заблокировать пользователя?", "Он не сможет писать и звонить через ПалКонт.")) {
                controller.setConversationBlocked(conversation, !conversation.blockedByMe)
            }
        })
    }
    // "self" and "favorites" dialogs get no clear, report or delete actions.
    if (conversation.kind !in setOf("self", "favorites")) {
        add(PopupAction("Очистить историю", Glyph.DELETE_SWEEP, destructive = true) {
            if (confirmAction(parent, "Очистить историю?", "Сообщения в этом диалоге будут удалены без возможности восстановления.")) {
                controller.clearConversationHistory(conversation)
            }
        })
        if (!conversation.canManage) {
            add(PopupAction("Пожаловаться", Glyph.GAVEL, destructive = true) {
                showReportDialog(parent, controller, "conversation", conversation.id, conversation.title)
            })
        }
        // Members of a group or channel who are not the owner leave it. Owners, and every other
        // kind, delete the dialog instead.
        val deleteTitle = if (conversation.kind in setOf("group", "channel") && conversation.role != "owner") {
            "Покинуть"
        } else {
            "Удалить диалог"
        }
        // The icon is chosen by comparing against the title text, so rewording "Покинуть" must be
        // done in both places.
        add(PopupAction(deleteTitle, if (deleteTitle == "Покинуть") Glyph.LOGOUT else Glyph.DELETE, destructive = true) {
            if (confirmAction(parent, "$deleteTitle?", "Действие нельзя будет отменить.")) {
                controller.deleteConversation(conversation)
            }
        })
    }
}

/**
 * Any value not listed here, including "off", is shown as off.
 */
fun autoDeleteLabel(period: String): String = when (period) {
    "24_hours" -> "24 часа"
    "1_month" -> "1 месяц"
    "3_months" -> "3 месяца"
    "6_months" -> "6 месяцев"
    else -> "выключено"
}

fun showAutoDeleteDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    // linkedMapOf keeps insertion order, so the choices appear from off to longest.
    val options = linkedMapOf(
        "off" to "Выключено",
        "24_hours" to "24 часа",
        "1_month" to "1 месяц",
        "3_months" to "3 месяца",
        "6_months" to "6 месяцев",
    )
    val next = UiDialogs.showInputDialog(
        parent,
        "Через какой срок удалять новые сообщения?",
        "Автоудаление сообщений",
        JOptionPane.PLAIN_MESSAGE,
        LineIcon(Glyph.DELETE_SWEEP, PalColors.BLUE, 24),
        options.values.toTypedArray(),
        options[conversation.autoDeletePeriod] ?: "Выключено",
        null,
    ) as? String ?: return
    // The dialog returns the chosen label, not the key, so it is mapped back by value. This relies
    // on every label in options being unique.
    options.entries.firstOrNull { it.value == next }?.key?.let {
        controller.updateConversationAutoDelete(conversation, it)
    }
}
