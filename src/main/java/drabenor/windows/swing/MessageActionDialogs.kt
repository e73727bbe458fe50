/*
 * Builds Swing dialogs around a single chat message: blocking or reporting its author, forwarding
 * it as a quote to a chat, channel or blog, and listing paged viewers. Each dialog keeps its state
 * in local variables such as working flags, offsets and ids. Nested update, rebuild or load
 * functions capture that state and reset every control after each event. Requests go through
 * DesktopController with completion callbacks, and most of those callbacks return early once the
 * dialog is no longer displayable. All three dialogs call closeMessageDialogOnAccountChange before
 * opening, so they are disposed when the session token changes.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URLEncoder
import java.util.UUID
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.ListSelectionModel
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.textEntitiesJson
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.MessageViewersPage
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalUser
import drabenor.windows.model.canBlockMessageAuthor
import drabenor.windows.model.normalizeOutgoingText
import drabenor.windows.state.DesktopController
import drabenor.windows.state.messageShareRecipients

/**
 * Shows a dialog to block and/or report the author of a message. With reportOnly, blocking is
 * never offered and the dialog gets white backgrounds.
 */
internal fun showMessageSenderSafety(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    message: PalMessage,
    reportOnly: Boolean = false,
) {
    // This one flag sets the dialog title, which checkbox starts checked, and whether the block
    // hint is shown.
    val canBlock = !reportOnly && canBlockMessageAuthor(conversation, message)
    val shell = secondaryDialog(
        parent,
        if (canBlock) "Заблокировать пользователя" else "Пожаловаться",
        570,
        620,
    )
    if (reportOnly) {
        shell.dialog.rootPane.putClientProperty("drabenor.whiteDialogs", true)
        shell.content.background = Color.WHITE
        shell.body.background = Color.WHITE
        // Only scroll panes that are direct children of content are whitened, together with their
        // viewports.
        shell.content.components.filterIsInstance<JScrollPane>().forEach { scroll ->
            scroll.background = Color.WHITE
            scroll.viewport.background = Color.WHITE
        }
    }
    // Exactly one box starts checked: block when blocking is possible, report otherwise. In
    // report-only mode both boxes are hidden, and report stays checked, so submitting always sends
    // a report.
    val block = JCheckBox("Заблокировать пользователя", canBlock).apply { isOpaque = false; isVisible = canBlock }
    val report = JCheckBox("Пожаловаться", !canBlock).apply { isOpaque = false; isVisible = !reportOnly }
    // Index 0 is a placeholder prompt and the real reasons start at index 1. The submit handler
    // therefore subtracts one when mapping the selection back to contentReportReasons keys.
    val reason = JComboBox(
        (listOf("Выберите причину") + contentReportReasons.values).toTypedArray(),
    ).localizeChoices()
    val details = JTextArea(4, 36).apply {
        font = palFont(13)
        lineWrap = true
        wrapStyleWord = true
    }
    val status = label(" ", 12, PalColors.DANGER)
    // working freezes the controls during a request. blockedAlready records a block that succeeded
    // even if the overall action then failed.
    var working = false
    var blockedAlready = false
    // The action is empty here because the real handler is attached below, where it can read the
    // final checkbox and combo state.
    val submit = primaryButton("Применить") {}
    // Recomputes visibility, enablement and label of every control from the current state, and
    // runs after each change. Example: report checked with the placeholder reason at index 0
    // leaves submit disabled until a real reason is picked.
    fun update() {
        reason.isVisible = report.isSelected
        details.isEnabled = report.isSelected && !working
        reason.isEnabled = !working
        report.isEnabled = !working
        block.isEnabled = canBlock && !blockedAlready && !working
        submit.isEnabled = !working && (block.isSelected || report.isSelected) && (!report.isSelected || reason.selectedIndex > 0)
        submit.text = when {
            block.isSelected && report.isSelected -> "Заблокировать и отправить жалобу"
            block.isSelected -> "Заблокировать"
            else -> "Отправить жалобу"
        }
        shell.body.revalidate(); shell.body.repaint()
    }
    block.addActionListener { update() }; report.addActionListener { update() }; reason.addActionListener { update() }
    submit.addActionListener {
        // Drops clicks that arrive while the button is disabled, for example during a pending
        // request.
        if (!submit.isEnabled) return@addActionListener
        working = true; update()
        controller.applyMessageSenderSafety(
            conversation,
            message,
            block.isSelected,
            report.isSelected,
            contentReportReasons.keys.elementAtOrNull(reason.selectedIndex - 1).orEmpty(),
            details.text,
            {
                // Runs when the block part succeeds. Unchecking and disabling block means a retry
                // after a failed report sends only the report.
                blockedAlready = true
                block.isSelected = false
                block.isEnabled = false
                status.text = "Пользователь заблокирован"
            },
        ) { done, error ->
            if (!shell.dialog.isDisplayable) return@applyMessageSenderSafety
            // Success closes the dialog. Failure clears working, shows the error or a fallback,
            // and re-enables the controls for a retry.
            if (done) shell.dispose() else { working = false; status.text = error ?: "Действие не выполнено"; update() }
        }
    }
    shell.body.add(rawLabel(message.sender.displayName, 17, PalColors.INK, true))
    shell.body.add(vGap(6))
    if (!reportOnly) shell.body.add(label("Выберите действия. Жалоба проверяется отдельно от блокировки.", 11, PalColors.MUTED))
    shell.body.add(vGap(12)); shell.body.add(block)
    if (canBlock) shell.body.add(
        label(
            if (conversation.kind == "direct") "Он не сможет писать и звонить Вам"
            else "Участник будет удалён и не сможет вернуться по ссылке",
            11,
            PalColors.MUTED,
        ),
    )
    shell.body.add(vGap(8)); shell.body.add(report); shell.body.add(vGap(10)); shell.body.add(reason)
    shell.body.add(vGap(10)); shell.body.add(label("Комментарий к жалобе", 11, PalColors.MUTED)); shell.body.add(vGap(4))
    shell.body.add(JScrollPane(details)); shell.body.add(vGap(8)); shell.body.add(vGap(10))
    shell.body.add(status); shell.body.add(vGap(8)); shell.body.add(submit)
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    // Calling update before opening sets the initial enablement and submit label.
    update(); shell.open()
}

/**
 * Forwards a quoted fragment with a comment to a chat or channel, or publishes it as a blog
 * article when the third section is chosen.
 */
internal fun showQuoteShareDialog(
    parent: Component,
    controller: DesktopController,
    sourceConversation: PalConversation,
    source: PalMessage,
    quotedText: String,
    conversations: List<PalConversation>,
) {
    val shell = secondaryDialog(parent, "Отправить с цитированием", 720, 740, false)
    // Index 1 passes true to messageShareRecipients. Index 2 hides the recipient list and search
    // and switches sending to the blog path.
    val section = JComboBox(arrayOf("Чаты", "Каналы", "Мой сквад")).localizeChoices()
    val search = JTextField().also { it.enableSearchClearButton() }; search.putClientProperty("JTextField.placeholderText", "Поиск получателя"); search.preferredSize = Dimension(320, 38)
    val model = DefaultListModel<PalConversation>()
    val list = JList(model).apply {
        selectionMode = ListSelectionModel.SINGLE_SELECTION; visibleRowCount = 6; fixedCellHeight = 43
        cellRenderer = object : DefaultListCellRenderer() {
            // Renders each conversation as its title only, using an empty string for anything
            // else.
            override fun getListCellRendererComponent(list: JList<*>?, value: Any?, index: Int, selected: Boolean, focus: Boolean) =
                super.getListCellRendererComponent(list, (value as? PalConversation)?.title.orEmpty(), index, selected, focus).apply { font = palFont(14) }
        }
    }
    val comment = JTextPane()
    val status = label(" ", 11, PalColors.MUTED)
    val send = primaryButton("Отправить") {}
    var working = false
    // Holds the id of a blog material that was created but may not be published yet. Once set, it
    // locks the section and comment so a retry only publishes that material.
    var blogMaterialId: String? = null
    // Maps a delivery key to a client id, so an unchanged retry reuses the id while any edit gets
    // a fresh one.
    val clientIds = LinkedHashMap<String, String>()
    // Channel quotes are attributed to the channel title, other quotes to the sender's display
    // name.
    val sourceTitle = if (sourceConversation.kind == "channel") sourceConversation.title else source.sender.displayName
    fun update() {
        val blog = section.selectedIndex == 2
        list.isVisible = !blog; search.isVisible = !blog
        send.toolTipText = if (blog) "Опубликовать в блоге" else "Отправить"
        // In blog mode no recipient is needed, so send depends only on working.
        send.isEnabled = !working && (blog || list.selectedValue != null)
        section.isEnabled = !working && blogMaterialId == null
        search.isEnabled = !working
        list.isEnabled = !working
        comment.isEditable = !working && blogMaterialId == null
    }
    fun rebuild() {
        val selected = list.selectedValue?.id
        model.clear()
        messageShareRecipients(conversations, emptyList(), search.text, section.selectedIndex == 1)
            .filter { it.conversation != null }
            .forEach { model.addElement(it.conversation) }
        // Restores the previous selection by id after refiltering. If that conversation is no
        // longer listed, the index becomes -1 and send disables.
        list.selectedIndex = (0 until model.size).firstOrNull { model[it].id == selected } ?: -1
        update()
    }
    fun finish(success: Boolean, error: String?) {
        // Ignores results that arrive after the dialog is closed.
        if (!shell.dialog.isDisplayable) return
        if (success) { controller.showNotice(if (section.selectedIndex == 2) "Цитата опубликована в блоге" else "Цитата отправлена"); shell.dispose() }
        else { working = false; status.foreground = PalColors.DANGER; status.text = error ?: "Не удалось отправить цитату"; update() }
    }
    fun publishBlog(id: String) {
        // The material id is URL-encoded into the path, and a null scheduledAt is sent with the
        // publish request.
        controller.arkObject("/api/v1/blogs/me/materials/${URLEncoder.encode(id, Charsets.UTF_8)}/publish", "POST", JSONObject().put("scheduledAt", JSONObject.NULL)) { object_, error -> finish(object_ != null, error) }
    }
    search.document.addDocumentListener(simpleDocumentListener(::rebuild))
    section.addActionListener { rebuild() }
    list.addListSelectionListener { update() }
    send.addActionListener {
        if (!send.isEnabled) return@addActionListener
        // The same recipient, text and entities keep the same client id across retries.
        val deliveryKey = "${section.selectedIndex}:${list.selectedValue?.id.orEmpty()}\n${comment.text.trim()}\n${extractTextEntities(comment)}"
        // Example: retrying the same chat with the same text reuses the stored id. Editing one
        // character builds a new key and so a new UUID-based id.
        val clientId = clientIds.getOrPut(deliveryKey) { "windows-quote-${UUID.randomUUID()}" }
        working = true; update()
        if (section.selectedIndex != 2) controller.sendQuotedMessage(
            source,
            quotedText,
            comment.text,
            list.selectedValue,
            clientId,
            extractTextEntities(comment),
        ) { done, error -> finish(done, error) }
        else if (blogMaterialId != null) publishBlog(requireNotNull(blogMaterialId)) else {
            val prepared = normalizeOutgoingText(comment.text, extractTextEntities(comment))
            val body = JSONObject()
                .put("clientId", clientId).put("materialType", "article")
                .put("title", "Цитата · $sourceTitle").put("body", prepared.text).put("summary", "")
                .put("visibility", "public").put("allowComments", true).put("allowCopy", true)
                .put("sourceTitle", sourceTitle).put("sourceUrl", "").put("rightsBasis", "quotation")
                .put("metadata", JSONObject().put("quoteSourceTitle", sourceTitle).put("quoteSourceText", quotedText))
                .put("attachments", JSONArray()).put("entities", textEntitiesJson(prepared.entities)).put("blocks", JSONArray())
            // A missing or blank id in the response counts as failure. Otherwise the id is stored
            // before publishing, so a failed publish can be retried alone.
            controller.arkObject("/api/v1/blogs/me/materials", "POST", body) { object_, error ->
                val id = object_?.optString("id")?.takeIf(String::isNotBlank)
                if (id == null) finish(false, error ?: "Не удалось сохранить цитату")
                else { blogMaterialId = id; publishBlog(id) }
            }
        }
    }
    shell.content.add(JPanel(BorderLayout(0, 10)).apply {
        isOpaque = false
        add(JPanel(BorderLayout(8, 0)).apply { isOpaque = false; add(section, BorderLayout.WEST); add(search, BorderLayout.CENTER) }, BorderLayout.NORTH)
        add(JScrollPane(list), BorderLayout.CENTER)
        add(JPanel().apply {
            isOpaque = false; layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
            add(rawLabel(sourceTitle, 13, PalColors.BLUE, true)); add(vGap(5))
            add(JScrollPane(JTextArea(quotedText, 3, 40).also { it.isEditable = false; it.font = palFont(13); it.lineWrap = true; it.wrapStyleWord = true }))
            add(vGap(8)); add(label("Комментарий к цитате", 12, PalColors.MUTED)); add(vGap(4))
            // The composer gets a lambda that is true only while the dialog is displayable and
            // idle, plus a lambda returning the current section and selected recipient id.
            add(MessageComposerField(controller, comment, shareCommentPaperclip(), send, { shell.dialog.isDisplayable && !working }, { section.selectedIndex to list.selectedValue?.id }, "Комментарий к цитате", true))
            add(vGap(8)); add(status)
        }, BorderLayout.SOUTH)
    }, BorderLayout.CENTER)
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    // Fills the list before the dialog opens. Focus moves to search only after the window is
    // shown.
    rebuild()
    shell.openAfterShown { search.requestFocusInWindow() }
}

// Disposes the dialog as soon as the signed-in session token changes.
internal fun closeMessageDialogOnAccountChange(dialog: JDialog, controller: DesktopController) {
    val fingerprint = controller.session?.token
    // Compares each new state's token with the one captured when the dialog opened. Any
    // difference, including a change to or from null, disposes the dialog.
    val subscription = controller.addListener { state -> if (state.session?.token != fingerprint) dialog.dispose() }
    dialog.addWindowListener(object : WindowAdapter() {
        // Closing the subscription when the window closes stops the listener from outliving the
        // dialog.
        override fun windowClosed(e: WindowEvent) = subscription.close()
    })
}

/**
 * Shows a paged, clickable list of users who viewed a message. The custom texts and loadPage let
 * callers reuse it for another list and page source.
 */
internal fun showMessageViewers(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    title: String = "Кто просмотрел",
    emptyText: String = "Пока никто не просмотрел это сообщение",
    totalLabel: String = "Просмотрели",
    loadPage: ((Int, (MessageViewersPage?, String?) -> Unit) -> Unit)? = null,
) {
    val shell = secondaryDialog(parent, title, 500, 650, false)
    // Keyed by user id, so users repeated across pages appear once, in first-seen order.
    val users = LinkedHashMap<String, PalUser>()
    val rows = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    val status = label("Загружаю список…", 12, PalColors.MUTED)
    val more = outlinedButton("Показать ещё") {}
    var offset = 0
    fun load() {
        // Disabling the button prevents overlapping page requests.
        more.isEnabled = false
        val callback: (MessageViewersPage?, String?) -> Unit = { page, error ->
            if (shell.dialog.isDisplayable) {
                if (page == null) {
                    status.text = error ?: "Список недоступен"
                    // On failure offset stays unchanged, so the button turns into Retry for the
                    // same page.
                    more.text = "Повторить"; more.isVisible = true; more.isEnabled = true
                } else {
                    // Merges the page, advances offset and rebuilds every row from the accumulated
                    // map instead of appending.
                    page.users.forEach { users[it.id] = it }
                    offset = page.nextOffset
                    rows.removeAll()
                    users.values.forEach { user ->
                        rows.add(JPanel(BorderLayout(9, 0)).apply {
                            isOpaque = false; border = BorderFactory.createEmptyBorder(7, 4, 7, 4)
                            maximumSize = Dimension(Int.MAX_VALUE, 56)
                            add(JLabel(userAvatarIcon(controller, user, 38)), BorderLayout.WEST)
                            add(JPanel().apply {
                                isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                                add(rawLabel(user.displayName, 13, PalColors.INK, true))
                                add(rawLabel("@${user.handle.removePrefix("@")}", 11, PalColors.MUTED))
                            }, BorderLayout.CENTER)
                            installClickHandler(this) { showUserProfileDialog(parent, controller, user) }
                        })
                    }
                    // Shows the server total rather than the count loaded so far. The empty text
                    // appears only when no user has been loaded at all.
                    status.text = if (users.isEmpty()) emptyText else "$totalLabel: ${page.total}"
                    more.text = "Показать ещё"; more.isVisible = page.hasMore; more.isEnabled = page.hasMore
                    rows.revalidate(); rows.repaint()
                }
            }
        }
        // When loadPage is given it replaces the controller's viewer request entirely.
        if (loadPage != null) loadPage(offset, callback) else controller.messageViewersPage(message, offset, callback)
    }
    more.addActionListener { load() }
    shell.content.add(status, BorderLayout.NORTH)
    shell.content.add(scrollPane(rows), BorderLayout.CENTER)
    shell.content.add(more, BorderLayout.SOUTH)
    closeMessageDialogOnAccountChange(shell.dialog, controller)
    // The first page is requested only after the dialog is shown.
    shell.openAfterShown { load() }
}
