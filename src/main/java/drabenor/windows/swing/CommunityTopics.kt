/*
 * Builds the Swing dialogs that manage conversation topics: switching topics on or off, editing
 * the general topic, and creating, editing or deleting a topic. It also builds the short summary
 * strings for topic lists. Each dialog wraps a CommunityEditor, adds controls to its body,
 * installs a dirty predicate and an onSave handler, then calls open. Requests go through
 * controller.communityRequest: the first lambda handles the result or error, and the second makes
 * the API call with a token. Every reply callback returns early unless current() holds;
 * working(true) precedes each request, and replies end in finish on success or failure otherwise.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Dimension
import java.util.UUID
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JTextField
import drabenor.windows.data.configureTopics
import drabenor.windows.data.conversationTopics
import drabenor.windows.data.saveGeneralTopic
import drabenor.windows.data.saveTopic
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationTopic
import drabenor.windows.model.PalConversationTopicPage
import drabenor.windows.model.PalGeneralTopic
import drabenor.windows.model.canManageConversationTopics
import drabenor.windows.state.DesktopController

/**
 * The function returns without showing anything unless canManageConversationTopics allows it for
 * the conversation's role and admin permissions.
 */
internal fun showTopicSettings(parent: Component, controller: DesktopController, conversation: PalConversation) {
    if (!canManageConversationTopics(conversation.role, conversation.adminPermissions)) return
    val editor = CommunityEditor(parent, controller, "Темы", 450)
    val enabled = JCheckBox("Темы")
    // This holds the last loaded page. It is null until a load succeeds and is set back to null
    // when a load fails, so dirty stays false and onSave does nothing.
    var original: PalConversationTopicPage? = null
    with(editor) {
        body.add(enabled)
        // Only the checkbox is compared with the loaded page, so before a successful load nothing
        // counts as unsaved.
        dirty = { original?.let { it.enabled != enabled.isSelected } ?: false }
        onSave = {
            if (current() && !busy) original?.takeIf(PalConversationTopicPage::canConfigure)?.let {
                val isEnabled = enabled.isSelected
                working(true)
                controller.communityRequest({ value, error ->
                    if (!current()) return@communityRequest
                    if (value == null) {
                        failure(error)
                    } else {
                        // The cached snapshot takes the enabled value the server returned, not the
                        // checkbox state.
                        controller.updateCommunitySnapshot(conversation.id) {
                            it.copy(topicsEnabled = value.enabled)
                        }
                        finish {}
                    }
                }) { api, token ->
                    api.configureTopics(
                        token = token,
                        id = conversation.id,
                        enabled = isEnabled,
                        membersCanCreate = false
                    )
                }
            }
        }
        // Save is disabled during the fetch. The reply stores the page (null on failure) and shows
        // the error or a fallback message. On success it copies the enabled flag and enables Save
        // only when canConfigure is true.
        fun load() {
            save.isEnabled = false
            working(true)
            status.text = "Загружаем…"
            controller.communityRequest({ value, error ->
                if (!current()) return@communityRequest
                working(false)
                original = value
                if (value == null) {
                    status.text = error ?: "Не удалось загрузить темы"
                } else {
                    enabled.isSelected = value.enabled
                    save.isEnabled = value.canConfigure
                    status.text = ""
                }
            }) { api, token ->
                api.conversationTopics(token, conversation.id)
            }
        }
        body.add(
            outlinedButton("Загрузить заново") {
                // Reloading is ignored while busy. With unsaved changes, the user must first
                // confirm that they will be discarded.
                if (!busy && (!dirty() || confirmAction(
                        shell.dialog,
                        "Загрузить настройки?",
                        "Несохранённые изменения будут отменены."
                    ))
                ) load()
            }
        )
        // The initial fetch is the startup action given to open.
        open { load() }
    }
}

internal fun showGeneralTopicEditor(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    original: PalGeneralTopic,
    onSaved: (PalGeneralTopic) -> Unit
) {
    // The editor opens only when the general topic's canManage is true.
    if (!original.canManage) return
    val editor = CommunityEditor(parent, controller, "Общая тема", 420)
    val title = JTextField(original.title)
    val closed = JCheckBox("Закрыть тему", original.closed)
    val hidden = JCheckBox("Скрыть тему", original.hidden)
    with(editor) {
        body.add(label("Название", 13, PalColors.MUTED))
        body.add(title)
        body.add(closed)
        body.add(hidden)
        // The title is compared after trimming, so spaces added at either end don't mark the
        // dialog dirty.
        dirty = { title.text.trim() != original.title || closed.isSelected != original.closed || hidden.isSelected != original.hidden }
        onSave = {
            if (current() && !busy) when {
                // A blank title only shows a status message, and nothing is sent.
                title.text.isBlank() -> status.text = "Введите название темы"
                else -> {
                    // The draft copies the original and replaces only the title, closed and hidden
                    // fields; every other field is carried over unchanged.
                    val draft = original.copy(
                        title = title.text.trim(),
                        closed = closed.isSelected,
                        hidden = hidden.isSelected
                    )
                    working(true)
                    controller.communityRequest({ value, error ->
                        if (!current()) return@communityRequest
                        // onSaved receives the topic the server returned, not the local draft.
                        if (value == null) failure(error) else finish { onSaved(value) }
                    }) { api, token ->
                        api.saveGeneralTopic(token, conversation.id, draft)
                    }
                }
            }
        }
        // Nothing is loaded here, because the fields start from original, so Save is enabled right
        // away.
        open { save.isEnabled = true }
    }
}

internal fun showTopicEditor(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    original: PalConversationTopic?,
    onSaved: () -> Unit
) {
    // A null original means a new topic is being created; the title and the visible controls
    // depend on this.
    val editor = CommunityEditor(parent, controller, if (original == null) "Новая тема" else "Настройки темы", 490)
    val title = JTextField(original?.title.orEmpty()).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 38)
    }
    // emoji holds the chosen icon, and the button shows "#" while it is blank. The picker callback
    // updates both the variable and the button text.
    var emoji = original?.icon.orEmpty()
    val icon = outlinedButton(emoji.ifBlank { "#" }) {}
    icon.addActionListener {
        EmojiPickerPopup { picked ->
            emoji = picked
            icon.text = picked
        }.show(icon, 0, icon.height)
    }
    val closed = JCheckBox("Закрыть тему", original?.closed ?: false)
    val pinned = JCheckBox("Закрепить тему", original?.pinned ?: false)
    // The clientId is generated once per dialog, so every save attempt from this dialog, including
    // retries after a failure, sends the same id.
    val clientId = UUID.randomUUID().toString()

    with(editor) {
        body.add(label("Название", 13, PalColors.MUTED))
        body.add(title)
        body.add(vGap(12))
        body.add(icon)
        // Closed and pinned appear only for existing topics. For a new topic they stay false and
        // are still sent.
        if (original != null) {
            body.add(closed)
            body.add(pinned)
        }
        // A new topic is always editable, and an existing one only when canManage is true. This
        // flag disables the controls and also gates onSave and the Save button.
        val editable = original == null || original.canManage
        listOf<JComponent>(title, icon, closed, pinned).forEach { it.isEnabled = editable }
        // The delete button exists only when canDelete is true and requires confirmation. A
        // successful delete ends the dialog through finish with onSaved.
        if (original?.canDelete == true) {
            body.add(
                outlinedButton("Удалить тему") {
                    if (!busy && current() && confirmAction(
                            shell.dialog,
                            "Удалить тему?",
                            "Все сообщения и комментарии темы будут удалены для всех участников."
                        )
                    ) {
                        working(true)
                        controller.deleteConversationTopic(conversation.id, original) { success, error ->
                            if (!current()) return@deleteConversationTopic
                            if (!success) failure(error) else finish(onSaved)
                        }
                    }
                }
            )
        }
        // Values are compared with the original, or with empty or false defaults for a new topic.
        // For example, a new topic titled "  " with no emoji trims to "" and is not dirty.
        dirty = {
            title.text.trim() != original?.title.orEmpty() ||
                emoji != original?.icon.orEmpty() ||
                closed.isSelected != (original?.closed ?: false) ||
                pinned.isSelected != (original?.pinned ?: false)
        }
        onSave = {
            if (current() && !busy && editable) when {
                title.text.isBlank() -> status.text = "Введите название темы"
                else -> {
                    val name = title.text.trim()
                    // The control values are captured before the request, so edits made while it
                    // runs are not sent.
                    val selected = emoji
                    val isClosed = closed.isSelected
                    val isPinned = pinned.isSelected
                    working(true)
                    controller.communityRequest({ value, error ->
                        if (!current()) return@communityRequest
                        if (value == null) {
                            failure(error)
                        } else {
                            // The saved topic is recorded in the controller before finish runs
                            // onSaved.
                            controller.noteSavedTopic(conversation.id, value)
                            finish(onSaved)
                        }
                    }) { api, token ->
                        api.saveTopic(
                            token = token,
                            id = conversation.id,
                            title = name,
                            icon = selected,
                            clientId = clientId,
                            previous = original,
                            closed = isClosed,
                            pinned = isPinned
                        )
                    }
                }
            }
        }
        open { save.isEnabled = editable }
    }
}

/**
 * The parts are joined with " · ", and each Russian label passes through translate with its count
 * already inside. For example, a pinned open topic with 5 replies and 2 unread gives "Закреплена ·
 * Ответов: 5 · новых: 2".
 */
internal fun topicSummaryText(
    topic: PalConversationTopic,
    translate: (String) -> String = { it }
): String {
    return buildString {
        if (topic.pinned) {
            append(translate("Закреплена"))
            append(" · ")
        }
        if (topic.closed) {
            append(translate("Закрыта"))
            append(" · ")
        }
        append(translate("Ответов: ${topic.replyCount}"))
        if (topic.unreadCount > 0) {
            append(" · ")
            append(translate("новых: ${topic.unreadCount}"))
        }
        // The addressed-unread count is appended without going through translate.
        if (topic.addressedUnread > 0) append(" · @ ${topic.addressedUnread}")
    }
}

/**
 * A closed topic with no unread gives "Закрыта", and an open topic with none gives "". An open
 * topic with 3 unread gives " · новых: 3", starting with the separator.
 */
internal fun generalTopicSummaryText(
    closed: Boolean,
    unread: Int,
    translate: (String) -> String = { it }
): String {
    return buildString {
        if (closed) append(translate("Закрыта"))
        if (unread > 0) {
            append(" · ")
            append(translate("новых: $unread"))
        }
    }
}
