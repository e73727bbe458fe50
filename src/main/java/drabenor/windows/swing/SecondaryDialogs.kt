package drabenor.windows.swing

import drabenor.windows.model.PalPasskey
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Desktop
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.GridLayout
import java.awt.Insets
import java.awt.KeyboardFocusManager
import java.awt.Point
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.geom.RoundRectangle2D
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.util.LinkedHashMap
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JPopupMenu
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JViewport
import javax.swing.MenuSelectionManager
import javax.swing.RootPaneContainer
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import kotlin.sequences.filterIsInstance
import kotlin.sequences.firstOrNull
import kotlin.sequences.generateSequence
import kotlin.text.Regex
import drabenor.windows.data.SavedDesktopAccount
import drabenor.windows.data.WindowsStartupManager
import drabenor.windows.data.WindowsUpdateCheckResult
import drabenor.windows.data.WindowsUpdateClient
import drabenor.windows.data.WindowsUpdateInfo
import drabenor.windows.data.WindowsUpdateProgress
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PALPARA_GOALS
import drabenor.windows.model.PalAccountSecurityChallenge
import drabenor.windows.model.PalCommonSpaces
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalDatingProfile
import drabenor.windows.model.PalDeviceSession
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageSearchResults
import drabenor.windows.model.PalParaDraft
import drabenor.windows.model.PalParaValidation
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalStoreProduct
import drabenor.windows.model.PalUser
import drabenor.windows.model.RootDestination
import drabenor.windows.model.canInviteConversationMembers
import drabenor.windows.model.canManageConversationTopics
import drabenor.windows.model.canRemoveConversationMember
import drabenor.windows.model.palParaBirthDateInput
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.model.validatePalParaDraft
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot


/** Shows the given actions in a styled popup menu at the given point of the anchor. */
fun showPopupMenu(anchor: Component, x: Int, y: Int, actions: List<PopupAction>) {
    // The menu gets a rounded line border with 5 px padding inside it; each item below is sized
    // 250×37, so menus keep one width whatever the label length.
    val popup = JPopupMenu()
    popup.border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 12),
        BorderFactory.createEmptyBorder(5, 5, 5, 5),
    )
    // Items appear in list order. The title is looked up through DesktopI18n, so callers pass the
    // source text and the menu shows the current language.
    actions.forEach { action ->
        val label = DesktopI18n.text(action.title)
        // An icon set on the action wins; otherwise a LineIcon of the glyph is drawn in the danger
        // colour for destructive actions and the muted colour for the rest.
        val item = JMenuItem(label, action.icon ?: LineIcon(action.glyph, if (action.destructive) PalColors.DANGER else PalColors.MUTED, 18))
        item.font = palFont(13, action.destructive)
        item.foreground = if (action.destructive) PalColors.DANGER else PalColors.INK
        item.preferredSize = Dimension(250, 37)
        item.iconTextGap = 11
        // A disabled action still takes its place in the menu, greyed out, so the order of entries
        // does not shift with the state.
        item.isEnabled = action.enabled
        // The action runs from the item's action event, so it runs on the Swing event thread after
        // the menu has closed.
        item.addActionListener { action.action() }
        popup.add(item)
    }
    // x and y are in the anchor's own coordinates, which is what the mouse listeners below pass
    // from the event.
    popup.show(anchor, x, y)
}

/** Attaches the same context menu to a component and all of its current descendants. */
fun installPopupHandler(component: Component, actions: () -> List<PopupAction>) {
    // A JComponent whose ownsContextMenu client property is true handles its own menu. Returning
    // here skips it and, because the recursion starts below, all of its children too.
    if (component is JComponent && component.getClientProperty("drabenor.ownsContextMenu") == true) {
        return
    }
    // One listener object is built per call and shared by nothing else; the actions lambda it
    // calls is the same for every component of the tree.
    val listener = object : MouseAdapter() {
        // Both press and release are routed here because, depending on the platform, the
        // popup-trigger flag comes with one or the other; only the event that carries it opens a
        // menu.
        private fun open(event: MouseEvent) {
            if (event.isPopupTrigger) {
                // The actions are built at trigger time, so the entries reflect the state at the
                // moment of the click; an empty list opens nothing.
                val result = actions()
                if (result.isNotEmpty()) showPopupMenu(event.component, event.x, event.y, result)
            }
        }
        override fun mousePressed(event: MouseEvent) = open(event)
        override fun mouseReleased(event: MouseEvent) = open(event)
    }
    component.addMouseListener(listener)
    // Recurses into each child that exists now; a component added to the container later gets no
    // listener unless this is called again.
    if (component is Container) component.components.forEach { child -> installPopupHandler(child, actions) }
}

/** Attaches the context menu to the component only, not to its children. */
fun installPopupHandlerSelf(component: Component, actions: () -> List<PopupAction>) {
    // Unlike installPopupHandler it does not check the ownsContextMenu client property and does
    // not descend into children, so it suits a component that builds its own menu.
    val listener = object : MouseAdapter() {
        private fun open(event: MouseEvent) {
            if (event.isPopupTrigger) {
                val result = actions()
                if (result.isNotEmpty()) showPopupMenu(event.component, event.x, event.y, result)
            }
        }
        override fun mousePressed(event: MouseEvent) = open(event)
        override fun mouseReleased(event: MouseEvent) = open(event)
    }
    component.addMouseListener(listener)
}

fun copyText(value: String) {
    // Replaces the system clipboard contents with plain text; the null owner means nothing is
    // notified when another program takes the clipboard later.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(value), null)
}

/**
 * Builds the context menu for one conversation from its flags as they are at build time. Each
 * toggle reads the current flag for both its label and its request, so the label and the action
 * agree for that snapshot. Which entries appear depends on kind ("direct", "group", "channel",
 * "self", "favorites"), role and the adminPermissions strings; parent is passed on so follow-up
 * dialogs are owned by the same window.
 */
fun conversationPopupActions(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
): List<PopupAction> = buildList {
    // Information opens showConversationProfileDialog, which routes direct chats to the user
    // profile and groups or channels to the space profile.
    add(PopupAction("Информация", Glyph.INFO) { showConversationProfileDialog(parent, controller, conversation) })
    add(PopupAction(
        if (conversation.favorite) "Убрать из избранного" else "В избранное",
        Glyph.STAR,
    ) { controller.updateConversationState(conversation, favorite = !conversation.favorite) })
    add(PopupAction(
        if (conversation.pinned) "Открепить" else "Закрепить",
        Glyph.PIN,
    ) { controller.updateConversationState(conversation, pinned = !conversation.pinned) })
    // With unread messages the entry marks the chat read through markConversationRead; with none
    // it sets the unread flag back through updateConversationState.
    add(PopupAction(
        if (conversation.unread > 0) "Отметить прочитанным" else "Отметить непрочитанным",
        Glyph.CHECK_CIRCLE,
    ) {
        // The branch is chosen again inside the action from the same captured conversation, so it
        // always matches the label built above.
        if (conversation.unread > 0) controller.markConversationRead(conversation)
        else controller.updateConversationState(conversation, unread = true)
    })
    // The glyph follows the flag as well: a muted chat shows the notifications icon for turning
    // them back on.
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
        // Opening the discussion goes through conversationPopupActionsOpen, which asks for
        // confirmation only when the linked chat is not yet in the user's list.
        add(PopupAction("Открыть обсуждение", Glyph.CHAT) { conversationPopupActionsOpen(conversation, parent, controller) })
    }
    // Auto-delete is offered in direct chats for every role except "guest", and in groups only
    // with the manage_auto_delete permission; channels, self and favorites never get it from this
    // menu.
    val canManageAutoDelete = (conversation.kind == "direct" && conversation.role != "guest") ||
        (conversation.kind == "group" && conversation.adminPermissions.contains("manage_auto_delete"))
    if (canManageAutoDelete) {
        // The label shows the current period, e.g. "24_hours" gives "Автоудаление: 24 часа"; "off"
        // or any unknown key reads as turned off.
        add(PopupAction("Автоудаление: ${autoDeleteLabel(conversation.autoDeletePeriod)}", Glyph.DELETE_SWEEP) {
            showAutoDeleteDialog(parent, controller, conversation)
        })
    }
    // Management entries need canManage on a group or channel. A channel reader who cannot post
    // falls to the else branch and gets the proposal composer instead.
    if (conversation.canManage && conversation.kind in setOf("group", "channel")) {
        add(PopupAction(
            if (conversation.kind == "channel") "Настройки канала" else "Настройки группы",
            Glyph.SETTINGS,
        ) { showManagedConversationDialog(parent, controller, conversation) })
        if (conversation.adminPermissions.contains("edit_profile")) {
            add(PopupAction("Переименовать", Glyph.EDIT) {
                // promptText returns null on cancel or a blank entry, so the rename request only
                // runs with a non-blank, trimmed title.
                promptText(parent, "Переименовать", "Название", conversation.title)?.let { controller.renameConversation(conversation, it) }
            })
        }
        if (conversation.adminPermissions.contains("manage_streams")) {
            // After the live-session dialog finishes, controller.refresh() reloads the state so
            // the new session shows up.
            add(PopupAction("Создать ПалЭфир", Glyph.VIDEO) { showCreateLiveSession(parent, controller) { controller.refresh() } })
        }
        // The roles and members manager is available to the owner or to anyone holding
        // manage_admins.
        if (conversation.role == "owner" || conversation.adminPermissions.contains("manage_admins")) {
            add(PopupAction("Роли и участники", Glyph.PEOPLE) { showAdvancedMemberManager(parent, controller, conversation) { controller.refresh() } })
        }
        // Channel-only tools: the proposal queue needs canPost, and author moderation needs the
        // delete_messages permission.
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
        // Only blocking counts as destructive; unblocking is drawn in the normal colour.
        add(PopupAction(
            if (conversation.blockedByMe) "Разблокировать" else "Заблокировать",
            Glyph.BLOCK,
            destructive = !conversation.blockedByMe,
        ) {
            // The || short-circuits: unblocking runs at once, while blocking first needs the
            // confirmation dialog.
            if (conversation.blockedByMe || confirmAction(parent, "Заблокировать пользователя?", "Он не сможет писать и звонить через ПалКонт.")) {
                controller.setConversationBlocked(conversation, !conversation.blockedByMe)
            }
        })
    }
    // Self and favorites chats get none of the clearing, reporting or deleting entries.
    if (conversation.kind !in setOf("self", "favorites")) {
        add(PopupAction("Очистить историю", Glyph.DELETE_SWEEP, destructive = true) {
            if (confirmAction(parent, "Очистить историю?", "Сообщения в этом диалоге будут удалены без возможности восстановления.")) {
                controller.clearConversationHistory(conversation)
            }
        })
        // Reporting is left out for spaces the user manages.
        if (!conversation.canManage) {
            add(PopupAction("Пожаловаться", Glyph.GAVEL, destructive = true) {
                showReportDialog(parent, controller, "conversation", conversation.id, conversation.title)
            })
        }
        // A non-owner of a group or channel leaves it; an owner, or any direct chat, deletes it.
        // Both paths call deleteConversation; only the wording and icon differ.
        val deleteTitle = if (conversation.kind in setOf("group", "channel") && conversation.role != "owner") {
            "Покинуть"
        } else {
            "Удалить диалог"
        }
        // The title doubles as the switch for the glyph and as the confirmation question, e.g.
        // "Покинуть?".
        add(PopupAction(deleteTitle, if (deleteTitle == "Покинуть") Glyph.LOGOUT else Glyph.DELETE, destructive = true) {
            if (confirmAction(parent, "$deleteTitle?", "Действие нельзя будет отменить.")) {
                controller.deleteConversation(conversation)
            }
        })
    }
}

/**
 * Maps the server's period keys to labels; "off" and any key not listed both read as turned off.
 */
fun autoDeleteLabel(period: String): String = when (period) {
    "24_hours" -> "24 часа"
    "1_month" -> "1 месяц"
    "3_months" -> "3 месяца"
    "6_months" -> "6 месяцев"
    else -> "выключено"
}

/**
 * Picks the Russian plural form for [count]: [one] for 1, 21, 31…, [few] for 2–4, 22–24…, and
 * [many] for 0, 5–20, 25–30… and every number ending in 11–14.
 */
fun pluralRu(count: Long, one: String, few: String, many: String): String {
    // Negative counts follow the same forms as their absolute value, e.g. -3 picks the few form.
    val value = kotlin.math.abs(count)
    val lastTwo = value % 100
    val last = value % 10
    return when {
        // Checked before the last digit so 11–14 never take the one or few forms: 111 has lastTwo
        // 11 and gives many, while 121 has lastTwo 21 and last 1 and gives one.
        lastTwo in 11..14 -> many
        last == 1L -> one
        last in 2..4 -> few
        else -> many
    }
}

/**
 * Widens to Long and uses the same rules.
 */
fun pluralRu(count: Int, one: String, few: String, many: String): String = pluralRu(count.toLong(), one, few, many)

fun showAutoDeleteDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    // Ordered key-to-label map. The dialog shows labels and the answer is mapped back by value, so
    // every label must stay unique.
    val options = linkedMapOf(
        "off" to "Выключено",
        "24_hours" to "24 часа",
        "1_month" to "1 месяц",
        "3_months" to "3 месяца",
        "6_months" to "6 месяцев",
    )
    // The initial choice is the label of the current period, or the off label for an unknown key.
    // A cancel or a non-String result makes the cast-or-return leave without any request.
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
    // The chosen label is turned back into its key; choosing the current period again still sends
    // the same key to updateConversationAutoDelete.
    options.entries.firstOrNull { it.value == next }?.key?.let {
        controller.updateConversationAutoDelete(conversation, it)
    }
}

/**
 * Builds the new-space form. Kind index 0 (direct chat) shows only the people search and starts a
 * chat on the first click; indexes 1 and 2 (group, channel) show title, description and handle
 * fields and a multi-select list, and create through the submit button. The user search and the
 * handle check each run behind their own single-shot debounce timer.
 */
fun showCreateConversationDialog(parent: Component, controller: DesktopController, destination: RootDestination) {
    val dialog = secondaryDialog(parent, "Новое пространство", 620, 690)
    // Joining by QR code or link closes this form before opening the invite entry, so only one of
    // the two stays on screen.
    dialog.body.add(flatButton("Вступить по QR-коду или ссылке") {
        dialog.dispose()
        showConversationInviteEntry(parent, controller)
    })
    dialog.body.add(vGap(10))
    // Starts on "Канал" when reached from the channels section and on the direct-chat entry
    // otherwise; the labels are localized after construction but keep their indexes.
    val kind = JComboBox(arrayOf("Личный диалог", "Группа", "Канал")).localizeChoices().apply { selectedIndex = if (destination == RootDestination.CHANNELS) 2 else 0; maximumSize = Dimension(Int.MAX_VALUE, 40) }
    val title = JTextField().apply { maximumSize = Dimension(Int.MAX_VALUE, 40) }
    val description = JTextArea(3, 20).apply { font = palFont(13); lineWrap = true; wrapStyleWord = true; border = BorderFactory.createEmptyBorder(8, 10, 8, 10) }
    val handle = JTextField().apply { maximumSize = Dimension(Int.MAX_VALUE, 40) }
    val handleStatus = label("Необязательно · 3–32 символа: латиница, цифры или _", 10, PalColors.MUTED)
    // Result of the last public-handle check: null while unknown or pending.
    var handleAvailable: Boolean? = null
    val search = JTextField().apply { maximumSize = Dimension(Int.MAX_VALUE, 40) }
    // Picked users keyed by id in pick order, so the summary label lists them in that order and a
    // second pick of the same id removes the user.
    val selected = linkedMapOf<String, PalUser>()
    val selectedLabel = label("Участники не выбраны", 11, PalColors.MUTED)
    val results = JPanel().apply { isOpaque = false; layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) }
    val managedFields = JPanel().apply { isOpaque = false; layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS) }.apply {
        add(label("Название", 12, PalColors.MUTED, true)); add(vGap(5)); add(title); add(vGap(12)); add(label("Описание", 12, PalColors.MUTED, true)); add(vGap(5))
        add(JScrollPane(description).apply { border = lineBorder(PalColors.LINE, 13) }); add(vGap(12)); add(label("Публичный адрес канала", 12, PalColors.MUTED, true)); add(vGap(5)); add(handle); add(vGap(4)); add(handleStatus); add(vGap(12))
    }
    // The click handler is attached further down in submit.addActionListener; the empty lambda
    // only creates the button.
    val submit = primaryButton("Открыть диалог") {}
    // Restarted on every keystroke, so the search runs 330 ms after the last change; isRepeats
    // false makes each restart fire once.
    val debounce = Timer(330) { event ->
        showCreateConversationDialogSearchUsers(search, controller, results, selected, kind, dialog, selectedLabel, event)
    }.apply { isRepeats = false }
    // The listener only restarts the timer; no request is sent per keystroke.
    search.document.addDocumentListener(simpleDocumentListener { debounce.restart() })
    val handleDebounce = Timer(360) {
        // Normalised the same way as on submit: " @My_Chan " becomes "my_chan". Locale.ROOT keeps
        // lowercasing the same on every system locale.
        val requested = handle.text.trim().removePrefix("@").lowercase(java.util.Locale.ROOT)
        // The previous answer is dropped before a new one is decided.
        handleAvailable = null
        // A blank handle is allowed: availability stays null and submit lets it through because
        // the check applies only to non-blank handles.
        if (requested.isBlank()) { handleStatus.text = "Необязательно · без адреса канал останется закрытым"; handleStatus.foreground = PalColors.MUTED }
        else if (!requested.matches(Regex("[a-z0-9_]{3,32}"))) { handleAvailable = false; handleStatus.text = "Нужно 3–32 символа: латиница, цифры или _"; handleStatus.foreground = PalColors.DANGER }
        else {
            // A well-formed handle is marked as being checked; the answer comes back
            // asynchronously.
            handleStatus.text = "Проверяем адрес @$requested…"; handleStatus.foreground = PalColors.BLUE
            // The requested value travels with the callback so
            // showCreateConversationDialogHandleChecked can ignore an answer for text that has
            // changed since.
            controller.publicHandleAvailable(requested) { available, error ->
                showCreateConversationDialogHandleChecked(handle, requested, { handleAvailable = it }, handleStatus, available, error)
            }
        }
    }.apply { isRepeats = false }
    // Every edit clears the previous answer at once, so submit never relies on a result for older
    // text; the real check waits 360 ms for typing to stop.
    handle.document.addDocumentListener(simpleDocumentListener {
        handleAvailable = null
        handleStatus.text = "Проверяем адрес…"
        handleStatus.foreground = PalColors.MUTED
        handleDebounce.restart()
    })
    // Switching kind shows or hides the managed fields, the selection label and the submit button.
    kind.addActionListener { showCreateConversationDialogUpdateKind(kind, managedFields, selectedLabel, submit, results, dialog) }
    submit.addActionListener {
        // Index 2 is the channel entry; index 1 (group) and 2 are the only kinds that reach
        // submit, since it is hidden for index 0.
        val channel = kind.selectedIndex == 2
        val cleanTitle = title.text.trim()
        val cleanHandle = handle.text.trim().removePrefix("@").lowercase(java.util.Locale.ROOT)
        // Titles shorter than two characters after trimming are refused before any request.
        if (cleanTitle.length < 2) { UiDialogs.showMessageDialog(dialog.dialog, "Введите название не короче двух символов", "ПалКонт", JOptionPane.WARNING_MESSAGE); return@addActionListener }
        // For a channel with a handle, submit waits until the last check answered true: false
        // means the handle is invalid or taken, null means the check is pending or failed.
        if (channel && cleanHandle.isNotBlank() && handleAvailable != true) {
            UiDialogs.showMessageDialog(
                dialog.dialog,
                if (handleAvailable == false) "Выберите свободный публичный адрес" else "Дождитесь проверки публичного адреса",
                "ПалКонт",
                JOptionPane.WARNING_MESSAGE
            )
            return@addActionListener
        }
        // A group needs at least one picked member; a channel may be created with none.
        if (!channel && selected.isEmpty()) { UiDialogs.showMessageDialog(dialog.dialog, "Выберите хотя бы одного участника", "ПалКонт", JOptionPane.WARNING_MESSAGE); return@addActionListener }
        // Disabled while the request runs so a second click cannot send a second create;
        // showCreateConversationDialogSubmitted turns it back on after a failure.
        submit.isEnabled = false
        // The handle goes only with channels; groups always send an empty handle. The description
        // is sent as typed, untrimmed.
        controller.createConversation(if (channel) "channel" else "group", cleanTitle, description.text, selected.values.toList(), if (channel) cleanHandle else "") {
            success, error -> showCreateConversationDialogSubmitted(dialog, submit, success, error) }
    }
    dialog.body.add(label("Тип", 12, PalColors.MUTED, true)); dialog.body.add(vGap(5)); dialog.body.add(kind); dialog.body.add(vGap(14)); dialog.body.add(managedFields)
    dialog.body.add(label("Поиск людей", 12, PalColors.MUTED, true)); dialog.body.add(vGap(5)); dialog.body.add(search); dialog.body.add(vGap(7)); dialog.body.add(selectedLabel); dialog.body.add(vGap(8))
    dialog.body.add(JScrollPane(results).apply { border = null; viewport.isOpaque = false; isOpaque = false; preferredSize = Dimension(540, 255) })
    // Below the scrolling body, so the button shows whole at the dialog's size.
    dialog.content.add(JPanel(BorderLayout()).apply { background = PalColors.SURFACE; border = BorderFactory.createEmptyBorder(8, 24, 18, 24); add(submit.apply { preferredSize = Dimension(400, 44) }) }, BorderLayout.SOUTH)
    // First sync of the visibility, so the form opens in the state that matches the preselected
    // kind.
    showCreateConversationDialogUpdateKind(kind, managedFields, selectedLabel, submit, results, dialog)
    // Seeds the result list with the hint text: an empty query matches the freshness check inside,
    // so the call is not dropped.
    showCreateConversationDialogRebuildResults(search, results, selected, kind, controller, dialog, selectedLabel, emptyList(), "")
    dialog.open()
}

/**
 * Lists archived conversations newest first; a row click closes the dialog and opens the chat, and
 * its context menu is the usual conversation menu.
 */
fun showArchivedConversationsDialog(parent: Component, controller: DesktopController, conversations: List<PalConversation>) {
    val dlg = secondaryDialog(parent, "Архив", 540, 650)
    // Rows by conversation id, kept so the state listener can find and remove them.
    val rows = mutableMapOf<String, Component>()
    if (conversations.isEmpty()) {
        dlg.body.add(emptyPanel("Архив пуст", "Здесь будут скрытые диалоги и каналы"))
    } else {
        // Sorted by updatedAt, newest first.
        conversations.sortedByDescending { it.updatedAt }.forEach { conversation ->
            dlg.body.add(ConversationButton {
                dlg.dispose()
                controller.openConversation(conversation)
            }.apply {
                layout = BorderLayout(10, 0)
                maximumSize = Dimension(Int.MAX_VALUE, 66)
                add(JLabel(conversationAvatarIcon(controller, conversation, 42)), BorderLayout.WEST)
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(conversation.title, 13, PalColors.INK, bold = true))
                    // Last message text, or the description when that text is blank
                    val preview = conversation.lastMessage?.text.orEmpty().ifBlank { conversation.description }
                    // The preview is cut to 72 characters so rows keep one height.
                    add(rawLabel(preview.take(72), 11, PalColors.MUTED))
                }, BorderLayout.CENTER)
                // The menu's follow-up dialogs are owned by this archive dialog so they stack
                // above it.
                popupActions = { conversationPopupActions(dlg.dialog, controller, conversation) }
            }.also { rows[conversation.id] = it })
        }
    }
    // A chat taken out of the archive (or gone) leaves the list at once.
    val subscription = controller.addListener { state ->
        rows.keys.filter { id -> state.conversations.none { it.id == id && it.archived } }.forEach { dlg.body.remove(rows.remove(it)) }
        // Each snapshot removes every row whose id is no longer present as an archived
        // conversation; rows.remove hands back the component to take off the body. Conversations
        // archived while the dialog is open are not added.
        dlg.body.revalidate()
        dlg.body.repaint()
    }
    // The listener is closed when open() returns, whether it returns normally or with an
    // exception.
    try {
        dlg.open()
    } finally {
        subscription.close()
    }
}

/**
 * Routes by kind: a direct chat with a known other user shows that user's profile, groups and
 * channels show the space profile, and anything else gets a small dialog with title and
 * description.
 */
fun showConversationProfileDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    val profileUser = conversation.otherUser
    if (conversation.kind == "direct" && profileUser != null) {
        showUserProfileDialog(parent, controller, profileUser)
        return
    }
    if (conversation.kind in setOf("group", "channel")) {
        showSpaceProfileDialog(parent, controller, conversation)
        return
    }
    // Fallback for kinds such as self or favorites, or a direct chat without a known other user.
    val dlg = secondaryDialog(parent, conversation.title, 500, 360)
    dlg.body.add(ContentBodyText(conversation.title, 22))
    // The description block is left out when it is blank.
    if (conversation.description.isNotBlank()) {
        dlg.body.add(vGap(12)); dlg.body.add(ContentBodyText(conversation.description))
    }
    dlg.open()
}

fun showManagedConversationDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation
) {
    // Builds the settings window for a group or channel: profile fields, access and join policy,
    // for channels comments and the linked chat, the member list, management buttons chosen by
    // permission, and a save button fixed below the scrolling body.
    val dialog = secondaryDialog(
        parent,
        if (conversation.kind == "channel") "Настройки канала" else "Настройки группы",
        640,
        760
    )
    // The token taken here identifies the signed-in account; later callbacks compare against it
    // and stop once another account is signed in.
    val accountToken = controller.session?.token ?: return
    // edit_profile alone decides whether the form fields, the linked-chat choice and the save
    // button are usable.
    val canEditProfile = conversation.adminPermissions.contains("edit_profile")
    val title = JTextField(conversation.title).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val description = JTextArea(conversation.description, 4, 24).apply {
        font = palFont(13)
        lineWrap = true
        wrapStyleWord = true
        border = BorderFactory.createEmptyBorder(8, 10, 8, 10)
    }
    // Ordered key-to-label maps; the combo boxes show labels and save maps them back to keys by
    // value.
    val accessValues = linkedMapOf(
        "private" to "Закрытое",
        "public" to "Публичное"
    )
    val joinValues = linkedMapOf(
        "invite_only" to "Только по приглашению",
        "approval" to "По заявке",
        "open" to "Свободный вход"
    )
    val access = JComboBox(accessValues.values.toTypedArray()).localizeChoices().apply {
        // An unknown server value falls back to the private label; getValue throws only if the key
        // is missing from the map itself.
        selectedItem = accessValues[conversation.accessMode] ?: accessValues.getValue("private")
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val join = JComboBox(joinValues.values.toTypedArray()).localizeChoices().apply {
        // An unknown join policy falls back to invitation only.
        selectedItem = joinValues[conversation.joinPolicy] ?: joinValues.getValue("invite_only")
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val comments = JCheckBox("Разрешить комментарии к публикациям", conversation.commentsEnabled).apply {
        isOpaque = false
        font = palFont(13)
    }
    title.isEnabled = canEditProfile
    description.isEnabled = canEditProfile
    access.isEnabled = canEditProfile
    join.isEnabled = canEditProfile
    comments.isEnabled = canEditProfile
    // A private space can only be joined by invitation: choosing private forces that value and
    // locks the join box.
    access.addActionListener { showManagedConversationDialogUpdateJoinPolicy(access, accessValues, join, joinValues, canEditProfile) }
    // Run once so a space that opens as private starts with the join box locked.
    showManagedConversationDialogUpdateJoinPolicy(access, accessValues, join, joinValues, canEditProfile)

    // Link candidates are other groups in the loaded list where this user also holds edit_profile.
    val linkedChats = controller.conversations.filter {
        it.kind == "group" && it.id != conversation.id && it.adminPermissions.contains("edit_profile")
    }
    val linkedOptions = listOf("Не связан") + linkedChats.map { it.title }
    // Index 0 is the unlinked entry. With candidates [A, B] and linkedChatId equal to B's id,
    // indexOfFirst gives 1 and the box selects 2; no match gives 0.
    val linked = JComboBox(linkedOptions.toTypedArray()).apply {
        // Index 0 is the "not linked" entry, chats follow shifted by one.
        selectedIndex = linkedChats.indexOfFirst { it.id == conversation.linkedChatId }.let { if (it < 0) 0 else it + 1 }
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        isEnabled = canEditProfile
    }

    dialog.body.add(label("Название", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(title)
    dialog.body.add(vGap(13))
    dialog.body.add(label("Описание", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(JScrollPane(description).apply {
        border = lineBorder(PalColors.LINE, 13)
    })
    dialog.body.add(vGap(13))
    dialog.body.add(label("Доступ", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(access)
    dialog.body.add(vGap(10))
    dialog.body.add(label("Вступление", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(join)
    if (conversation.kind == "channel") {
        dialog.body.add(vGap(12))
        dialog.body.add(comments)
        dialog.body.add(vGap(8))
        dialog.body.add(label("Связанный чат", 11, PalColors.MUTED, true))
        dialog.body.add(vGap(5))
        dialog.body.add(linked)
    }
    dialog.body.add(vGap(18))

    // Shows the count from the captured conversation; the state listener rewrites it from the
    // latest copy.
    val memberSummary = label("Участники · ${conversation.memberCount}", 16, PalColors.INK, true)
    // Hidden until a member removal fails.
    val memberStatus = uiBodyText("", 14, PalColors.DANGER).apply {
        isVisible = false
    }
    // lateinit because the action and open lambdas below refer to the panel before it is built.
    lateinit var members: CommunityPagedPanel<PalUser>
    val addMembers = outlinedButton("Добавить") {
        // Every action first checks that the dialog is still open and the same account is signed
        // in.
        if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
            // Uses the latest copy of the space from the controller, so permissions changed since
            // opening apply.
            showAddMembersDialog(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation)) {
                // Once members are added, the list reloads only if the form is still current.
                showManagedConversationDialogReloadMembers(members, dialog, controller, accountToken)
            }
        }
    }.apply {
        preferredSize = Dimension(118, 34)
        // Recomputed on every snapshot in showManagedConversationDialogOnState, where it also goes
        // off while the controller is busy.
        isEnabled = canInviteConversationMembers(showManagedConversationDialogCurrentSpace(controller, conversation))
    }
    dialog.body.add(JPanel(BorderLayout()).apply {
        isOpaque = false
        add(memberSummary, BorderLayout.CENTER)
        add(addMembers, BorderLayout.EAST)
    })
    dialog.body.add(vGap(7))
    // The "members" page of the space; each row's menu comes from
    // showManagedConversationDialogMemberActions.
    members = communityMembersPanel(
        controller,
        conversation,
        "members",
        actions = { user -> showManagedConversationDialogMemberActions(controller, dialog, accountToken, conversation, memberStatus, members, user) },
        open = { member: PalUser ->
            if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
                // Clears the last removal error before leaving the list.
                memberStatus.text = ""
                memberStatus.isVisible = false
                // Hidden rather than disposed, so the form's typed values and its subscription
                // survive while the profile is open.
                dialog.dialog.isVisible = false
                // onBack runs after the profile closes; the settings window comes back and the
                // list reloads only if the form is still current.
                openProfileFromConversationMember(
                    owner = dialog.dialog,
                    controller = controller,
                    community = showManagedConversationDialogCurrentSpace(controller, conversation),
                    member = member,
                    onBack = {
                        if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
                            dialog.dialog.isVisible = true
                            members.reload()
                        }
                    }
                )
            }
        },
    ).apply {
        border = BorderFactory.createEmptyBorder(5, 0, 0, 0)
        // The list keeps a fixed 264 px height inside the scrolling body; only its width
        // stretches.
        preferredSize = Dimension(540, 264)
        maximumSize = Dimension(Int.MAX_VALUE, 264)
        minimumSize = Dimension(200, 264)
    }
    dialog.body.add(members)
    dialog.body.add(memberStatus)
    dialog.body.add(vGap(12))

    // These three management buttons appear for every manager; the ones below depend on role or
    // permissions. Each goes through showManagedConversationDialogManageIfCurrent.
    showManagedConversationDialogManage(dialog, controller, accountToken, "Участники") {
        showCommunityMembers(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation))
    }
    showManagedConversationDialogManage(dialog, controller, accountToken, "Администраторы") {
        showCommunityMembers(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation), "admins")
    }
    showManagedConversationDialogManage(dialog, controller, accountToken, "Недавние действия") {
        showCommunityActions(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation))
    }
    // Invitations and join requests are for the owner or holders of invite_members.
    if (conversation.role == "owner" || conversation.adminPermissions.contains("invite_members")) {
        showManagedConversationDialogManage(dialog, controller, accountToken, "Приглашения") {
            showManagedInvitations(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation))
        }
        showManagedConversationDialogManage(dialog, controller, accountToken, "Заявки на вступление") {
            showCommunityMembers(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation), "requests")
        }
    }
    // ban_members shows the removed-users list; groups also get member permissions.
    if (conversation.adminPermissions.contains("ban_members")) {
        showManagedConversationDialogManage(dialog, controller, accountToken, "Удалённые пользователи") {
            showCommunityMembers(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation), "blocked")
        }
        if (conversation.kind == "group") {
            showManagedConversationDialogManage(dialog, controller, accountToken, "Разрешения") {
                showMemberPermissions(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation))
            }
        }
    }
    if (conversation.adminPermissions.contains("edit_profile")) {
        showManagedConversationDialogManage(dialog, controller, accountToken, "Реакции") {
            showCommunityReactions(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation))
        }
    }
    // Topics are group-only and decided by canManageConversationTopics from role and permissions.
    if (conversation.kind == "group" &&
        canManageConversationTopics(conversation.role, conversation.adminPermissions)
    ) {
        showManagedConversationDialogManage(dialog, controller, accountToken, "Темы") {
            showTopicSettings(dialog.dialog, controller, showManagedConversationDialogCurrentSpace(controller, conversation))
        }
    }

    val saveStatus = uiBodyText("", 14, PalColors.DANGER).apply {
        isVisible = false
    }
    // lateinit because the button's own click handler disables and re-enables it.
    lateinit var saveSettings: JButton
    saveSettings = primaryButton("Сохранить настройки") {
        showManagedConversationDialogSave(
            controller, accountToken, dialog, accessValues, joinValues, linkedChats, linked, saveSettings,
            saveStatus, title, description, comments, access, join, conversation, canEditProfile,
        )
    }.apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        // Without edit_profile the button stays disabled, so save never runs for read-only
        // viewers.
        isEnabled = canEditProfile
    }
    // Added to the content panel's south side, outside the scrolling body, so the button and its
    // error stay visible.
    dialog.content.add(JPanel(BorderLayout(0, 8)).apply {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(8, 26, 18, 26)
        add(saveStatus, BorderLayout.NORTH)
        add(saveSettings, BorderLayout.CENTER)
        saveSettings.preferredSize = Dimension(400, 40)
    }, BorderLayout.SOUTH)
    // BoxLayout lines children up by alignmentX; setting 0 on each keeps every row flush left.
    dialog.body.components.filterIsInstance<JComponent>().forEach { it.alignmentX = 0f }

    // The member count last shown, so the list reloads once per change rather than on every
    // snapshot.
    var listedCount = conversation.memberCount
    // Each snapshot first goes through showManagedConversationDialogOnState, which closes the
    // dialog when the account changed and otherwise refreshes the summary and the add button.
    val subscription = controller.addListener { snapshot: DesktopSnapshot ->
        showManagedConversationDialogOnState(accountToken, members, dialog, memberSummary, addMembers, controller, conversation, snapshot)
        // A member added or removed elsewhere (the "Участники" list, another admin) changes the count; the list follows it.
        showManagedConversationDialogCurrentSpace(controller, conversation).memberCount.takeIf { it != listedCount }?.let { listedCount = it; members.reload() }
    }
    // Closing the window ends the subscription and the paged member panel's own resources.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            subscription.close()
            members.close()
        }
    })
    // The first page of members loads only after the window is shown.
    dialog.openAfterShown(members::reload)
}

// This file holds part of the top-level dialog functions in this package: the add-members,
// user-profile, common-spaces and move dialogs, and the helpers they share.
fun showAddMembersDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    onSaved: () -> Unit = {}
) {
    // Returns without building anything when canInviteConversationMembers says no one may be
    // added.
    if (!canInviteConversationMembers(conversation)) return
    // The last argument turns off the scroll wrapper because the picker panel fills the content
    // itself.
    val dialog = secondaryDialog(
        parent,
        if (conversation.kind == "channel") "Добавить подписчиков" else "Добавить участников",
        560,
        640,
        false
    )
    // The token identifies the account the picker works for.
    val accountToken = controller.session?.token ?: return
    // After a save the dialog closes, and the caller's onSaved runs only if the same account is
    // still signed in.
    val picker = ConversationMemberPickerPanel(controller, conversation, onSaved = {
        dialog.dispose()
        if (controller.session?.token == accountToken) onSaved()
    })
    dialog.content.add(picker)
    // Closes the picker and the dialog as soon as a snapshot shows another account.
    val removeListener = controller.addListener { snapshot ->
        showAddMembersDialogOnState(accountToken, picker, dialog, snapshot)
    }
    // Both the picker and the listener are released whenever the window closes, whatever closed
    // it.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            picker.close()
            removeListener.close()
        }
    })
    // The picker loads its data only once the window is visible.
    dialog.openAfterShown { picker.load() }
}

/** Name and @handle stacked for a user row. */
private fun rowTextForUser(user: PalUser) = JPanel().apply {
    // Transparent so the row's own background shows through.
    isOpaque = false
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    add(rawLabel(user.displayName, 12, PalColors.INK, true))
    add(label("@${user.handle}", 10, PalColors.MUTED))
}

fun showUserProfileDialog(parent: Component, controller: DesktopController, user: PalUser) {
    // The third argument turns off the scroll wrapper; the profile panel manages its own layout,
    // and 640×480 is the smallest the window may shrink to.
    val dialog = secondaryDialog(parent, "Профиль", 920, 760, false)
    dialog.dialog.minimumSize = Dimension(640, 480)
    // dialog::dispose lets the profile panel close the window itself.
    val profile = UserProfilePanel(controller, user, dialog::dispose)
    val header = JPanel(BorderLayout()).apply {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(8, 14, 0, 14)
        // Back closes the whole window; deeper steps inside the reader host are handled by goBack
        // on Escape.
        val back = flatButton("‹ Назад") { dialog.dispose() }
        // Focus painting is turned on so keyboard users can see which header button is focused.
        back.isFocusPainted = true
        add(back, BorderLayout.WEST)
        val menu = flatButton("", LineIcon(Glyph.MORE, PalColors.INK, 22)) {}
        menu.toolTipText = "Действия профиля"
        // The accessible name mirrors the tooltip, since the button has an icon and no text.
        menu.accessibleContext.accessibleName = menu.toolTipText
        menu.isFocusPainted = true
        // The profile panel builds and anchors its own menu on the button.
        menu.addActionListener { profile.menu(menu) }
        add(menu, BorderLayout.EAST)
    }
    val body = JPanel(BorderLayout()).apply {
        add(header, BorderLayout.NORTH)
        add(profile, BorderLayout.CENTER)
    }
    // Wraps the header and profile so the reader host can push pages over them and step back with
    // back().
    val host = WorkspaceReaderHost(body)
    dialog.content.add(host, BorderLayout.CENTER)

    // Escape closes an open menu first and only then leaves the profile host. The reader host
    // gets the first Back step before the dialog closes.
    fun goBack() {
        // A non-empty selected path means a popup menu is open.
        val selection = MenuSelectionManager.defaultManager()
        if (selection.selectedPath.isNotEmpty()) {
            selection.clearSelectedPath()
            return
        }
        // back() is asked first; only when it returns false does Escape close the window.
        if (!host.back()) dialog.dispose()
    }
    // Escape anywhere in the window runs goBack.
    dialog.dialog.rootPane.bind("ESCAPE", ::goBack)
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        // Activation resumes the profile and deactivation calls suspendPrivateData, so the profile
        // pauses while another window has focus; closing releases it.
        override fun windowActivated(event: WindowEvent) = profile.resume()
        override fun windowDeactivated(event: WindowEvent) = profile.suspendPrivateData()
        override fun windowClosed(event: WindowEvent) = profile.close()
    })
    // The profile starts its work once the window is visible.
    dialog.openAfterShown(profile::resume)
}

/**
 * Opens a member's profile from a space's member list. The profile dialog is modal, so [onBack]
 * runs once it is closed and the member list can be shown again.
 */
fun openProfileFromConversationMember(
    owner: Window,
    controller: DesktopController,
    community: PalConversation,
    member: PalUser,
    onBack: () -> Unit,
) {
    // The profile dialog is modal, so the member list of [community] is shown again once it is
    // closed.
    showUserProfileDialog(owner, controller, member)
    // Runs after showUserProfileDialog returns.
    onBack()
}

/**
 * Shows the group chats, channels and blogger subscriptions this account shares with the given
 * user, loaded after the window is shown.
 */
fun showCommonSpacesDialog(parent: Component, controller: DesktopController, user: PalUser, onOpened: () -> Unit = {}) {
    val dialog = secondaryDialog(parent, "Общее с ${user.displayName}", 620, 680)
    // Replaced by a count or an error once the request answers.
    val summary = label("Проверяем общие пространства…", 14, PalColors.BLUE, true)
    val list = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    dialog.body.add(summary)
    dialog.body.add(vGap(10))
    dialog.body.add(JScrollPane(list).apply { border = null; viewport.isOpaque = false; isOpaque = false })
    // The request starts only after the window is visible; showCommonSpacesDialogOnLoaded drops
    // the answer if the window has closed by then.
    dialog.openAfterShown {
        controller.commonUserSpaces(user.id) { spaces, error ->
            showCommonSpacesDialogOnLoaded(dialog, summary, list, controller, onOpened, spaces, error)
        }
    }
}

/**
 * Adds one titled block to the list: a heading, then either a placeholder line or one clickable
 * row per space, then a 15 px gap before the next block.
 */
private fun addCommonConversationSection(
    target: JPanel,
    title: String,
    items: List<PalConversation>,
    controller: DesktopController,
    dialog: SecondaryDialog,
    onOpened: () -> Unit
) {
    target.add(label(title, 14, PalColors.DEEP_BLUE, true))
    target.add(vGap(7))
    if (items.isEmpty()) {
        target.add(label("Общих пространств в этом разделе нет", 11, PalColors.MUTED))
    } else {
        items.forEach { conversation ->
            val row = ConversationButton {
                // Opens the space by id, closes this dialog, then calls onOpened so the caller can
                // close its own window as well.
                controller.openConversationLink(conversation.id)
                dialog.dispose()
                onOpened()
            }.apply {
                layout = BorderLayout(10, 0)
                maximumSize = Dimension(Int.MAX_VALUE, 58)
                add(JLabel(conversationAvatarIcon(controller, conversation, 40)), BorderLayout.WEST)
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(conversation.title, 12, PalColors.INK, true))
                    // The member count is written with a fixed plural word, not through pluralRu.
                    add(label("${conversation.memberCount} участников", 10, PalColors.MUTED))
                }, BorderLayout.CENTER)
                add(JLabel(LineIcon(Glyph.FORWARD, PalColors.BLUE, 17)), BorderLayout.EAST)
            }
            target.add(row)
        }
    }
    target.add(vGap(15))
}

fun showMoveDialog(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    conversations: List<PalConversation>,
    onChanged: () -> Unit = {}
) {
    // Targets exclude the message's own conversation and any chat that cannot take posts or is
    // blocked.
    val targets = conversations.filter {
        it.id != message.conversationId && it.canPost && !it.blocked
    }
    val dialog = secondaryDialog(parent, "Переместить сообщение", 520, 610)
    val search = JTextField().apply {
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        // The clear button empties the field, which fires the document listener and rebuilds the
        // list.
        enableSearchClearButton()
    }
    val list = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    // Filters by title, ignoring case; a blank query lists every target.
    fun rebuild() = showMoveDialogRebuild(search, list, targets, dialog, controller, message, onChanged)
    search.document.addDocumentListener(simpleDocumentListener(::rebuild))
    dialog.body.add(search)
    dialog.body.add(vGap(12))
    dialog.body.add(JScrollPane(list).apply { border = null; viewport.isOpaque = false; isOpaque = false })
    // Close the move dialog when the account changes.
    closeMessageDialogOnAccountChange(dialog.dialog, controller)
    // The list is filled once before the window opens.
    rebuild()
    dialog.open()
}

/**
 * Ordered reason keys with their labels. The report dialog maps the combo's selected index back to
 * a key by position, so the order here is the order of the choices.
 */
val contentReportReasons = linkedMapOf(
    "macro" to "Автоматизация и накрутка",
    "spam" to "Спам или обман",
    "hate" to "Ненависть или унижение",
    "violence" to "Насилие или угрозы",
    "illegal" to "Запрещённый товар, услуга или действие",
    "copyright" to "Нарушение прав правообладателя",
    "sexual" to "Откровенное или нежелательное материальское содержание",
    "selfharm" to "Самоповреждение или опасные игры",
    "privacy" to "Раскрытие личных данных",
    "other" to "Другое",
)

fun showReportDialog(
    parent: Component,
    controller: DesktopController,
    targetType: String,
    targetId: String,
    targetTitle: String,
) {
    val reasons = contentReportReasons
    // Opened modal so the report is finished or cancelled before anything else happens in the
    // owner.
    val dialog = secondaryDialog(parent, "Пожаловаться", 520, 540, modal = true)
    val reason = JComboBox(reasons.values.toTypedArray<String>()).localizeChoices().apply {
        maximumSize = Dimension(Int.MAX_VALUE, 40)
    }
    val details = JTextArea(6, 24).apply {
        font = palFont(13)
        lineWrap = true
        wrapStyleWord = true
        border = BorderFactory.createEmptyBorder(8, 10, 8, 10)
    }
    dialog.body.add(label("Что проверяем", 11, PalColors.MUTED, true))
    // Titles longer than 100 characters are cut for display only; the request uses targetId.
    dialog.body.add(label(targetTitle.take(100), 14, PalColors.INK, true))
    dialog.body.add(vGap(14))
    dialog.body.add(label("Причина", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(reason)
    dialog.body.add(vGap(14))
    dialog.body.add(label("Пояснение", 11, PalColors.MUTED, true))
    dialog.body.add(vGap(5))
    dialog.body.add(JScrollPane(details).apply { border = lineBorder(PalColors.LINE, 13) })
    dialog.body.add(vGap(8))
    dialog.body.add(label("Не указывайте пароль, коды и лишние личные данные.", 10, PalColors.MUTED))
    dialog.body.add(Box.createVerticalGlue())
    dialog.body.add(primaryButton("Отправить жалобу") {
        // The combo shows the map's values in order, so the selected index picks the matching
        // entry.
        val reasonKey = reasons.entries.elementAt(reason.selectedIndex).key
        // Details are cut to 2000 characters. The dialog closes right after the call and does not
        // wait for the result.
        controller.reportContent(targetType, targetId, reasonKey, details.text.take(2000))
        dialog.dispose()
    }.apply { maximumSize = Dimension(Int.MAX_VALUE, 44) })
    dialog.open()
}

fun showUsersDialog(
    parent: Component,
    title: String,
    users: List<PalUser>,
    reactions: List<String> = emptyList(),
    controller: DesktopController? = null,
) {
    // Lists users in the given order; a reaction at the same index is shown beside the user.
    val dialog = secondaryDialog(parent, title, 480, 580)
    if (users.isEmpty()) {
        dialog.body.add(emptyPanel("Список пуст", "Здесь пока никого нет"))
    } else {
        // reactions may be shorter than users; getOrNull gives null for the rest, which leaves
        // those rows without an emoji.
        users.forEachIndexed { index, user -> dialog.body.add(userListRow(user, controller, reactions.getOrNull(index))) }
    }
    dialog.open()
}

/**
 * One row of avatar, name and handle, with an optional reaction emoji on the right.
 */
fun userListRow(
    user: PalUser,
    controller: DesktopController? = null,
    reaction: String? = null,
): JPanel = JPanel(BorderLayout(10, 0)).apply {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(7, 2, 7, 2)
    minimumSize = Dimension(0, 54)
    maximumSize = Dimension(Int.MAX_VALUE, 58)
    // With a controller the avatar comes from userAvatarIcon; without one a plain AvatarIcon is
    // drawn from name, online state and gender.
    val avatar: Icon = controller?.let { userAvatarIcon(it, user, 40) }
        ?: AvatarIcon(user.displayName, user.online, 40, null, user.gender)
    add(JLabel(avatar), BorderLayout.WEST)
    add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(user.displayName, 13, PalColors.INK, true).apply {
            // Pinned to its own height but allowed to shrink to zero width, so a long name cannot
            // widen the row; the tooltip shows the full text.
            minimumSize = Dimension(0, preferredSize.height)
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
            toolTipText = user.displayName
        })
        // removePrefix keeps exactly one leading @ whether or not the stored handle has one.
        add(rawLabel("@${user.handle.removePrefix("@")}", 11, PalColors.MUTED).apply {
            minimumSize = Dimension(0, preferredSize.height)
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
            toolTipText = text
        })
    }, BorderLayout.CENTER)
    if (reaction != null) {
        add(JLabel(EmojiArt.icon(reaction, 20)), BorderLayout.EAST)
    }
}

/**
 * Lists the accounts saved on this computer; clicking one switches to it, and its menu can remove
 * it. Rows are rebuilt by the state listener.
 */
fun showAccountSwitcherDialog(parent: Component, controller: DesktopController, snapshot: DesktopSnapshot) {
    val dialog = secondaryDialog(parent, "Аккаунты на компьютере", 500, 510)
    // Replaced on each snapshot; popup actions read it through a lambda so they use the newest
    // state.
    var latest = snapshot
    // Key of the last rendered state; rows are rebuilt only when it changes.
    var renderedFingerprint: Any? = null
    val list = pagePanel()
    val error = label("", 12, PalColors.DANGER)
    val addButton = primaryButton("Добавить профиль") {
        // Ignored while the controller is busy; the switcher closes before the add dialog opens.
        if (!controller.busy) { dialog.dispose(); showAddDesktopAccountDialog(parent, controller) }
    }.apply {
        name = "addDesktopProfile"
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 46)
    }
    dialog.body.add(list)
    dialog.body.add(vGap(8))
    dialog.body.add(error)
    dialog.body.add(Box.createVerticalGlue())
    dialog.body.add(addButton)
    // Re-render the account list on every controller update; unsubscribed when the dialog closes.
    val subscription = controller.addListener { value ->
        latest = value
        fun render() {
            // Renders from the snapshot and returns the key of what is now shown.
            val fingerprint = showAccountSwitcherDialogRender({ latest }, addButton, error, renderedFingerprint, list, controller, dialog, parent, value)
            renderedFingerprint = fingerprint
        }
        render()
    }
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        // The subscription ends when the window closes.
        override fun windowClosed(event: WindowEvent?) = subscription.close()
    })
    dialog.open()
}

fun showAddDesktopAccountDialog(parent: Component, controller: DesktopController) {
    // Nothing opens while the controller is busy.
    if (controller.busy) return
    val dialog = secondaryDialog(parent, "Добавить профиль", 500, 500)
    val handleField = JTextField()
    val passwordField = JPasswordField()
    val error = label(" ", 11, PalColors.DANGER, bold = true)
    // lateinit because beginLogin is declared before the button exists and needs it to show
    // progress.
    lateinit var submit: JButton
    fun beginLogin() = showAddDesktopAccountDialogBeginLogin(handleField, passwordField, error, submit, controller, dialog)
    dialog.body.add(label("Вход в существующий профиль", 19, PalColors.INK, bold = true))
    dialog.body.add(vGap(7))
    dialog.body.add(wrapText("После успешного входа профиль появится в меню под логотипом ПалКонт.", 12, PalColors.MUTED, 2).apply { maximumSize = Dimension(Int.MAX_VALUE, 42) })
    dialog.body.add(vGap(18))
    dialog.body.add(label("DrabeNor ID", 11, PalColors.MUTED, bold = true))
    dialog.body.add(vGap(5))
    // FlatLaf client properties give the field a placeholder and rounded corners with inner
    // margin.
    dialog.body.add(handleField.apply { font = palFont(14); maximumSize = Dimension(Int.MAX_VALUE, 44); putClientProperty("JTextField.placeholderText", "@логин"); putClientProperty("FlatLaf.style", "arc: 20; margin: 6,12,6,12") })
    dialog.body.add(vGap(13))
    dialog.body.add(label("Пароль", 11, PalColors.MUTED, bold = true))
    dialog.body.add(vGap(5))
    // Enter in the password field starts the login, the same as the button.
    dialog.body.add(passwordField.apply { font = palFont(14); maximumSize = Dimension(Int.MAX_VALUE, 44); putClientProperty("FlatLaf.style", "arc: 20; margin: 6,12,6,12"); addActionListener { beginLogin() } })
    dialog.body.add(vGap(8))
    dialog.body.add(error)
    dialog.body.add(Box.createVerticalGlue())
    // Created last and assigned to the lateinit above before the dialog opens, so beginLogin
    // always finds it.
    submit = primaryButton("Войти и добавить") { beginLogin() }.apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 46)
    }
    dialog.body.add(submit)
    dialog.open()
}

/**
 * Builds the settings dialog: profile, security, privacy, devices, storage, notifications,
 * services and help pages, plus the navigation column that switches between them.
 */
fun showSettingsDialog(parent: Component, controller: DesktopController, snapshot: DesktopSnapshot) {
    // The third argument turns off the dialog's scroll wrapper; each page gets its own scroll pane
    // further down.
    val dialog = secondaryDialog(parent, "Настройки ПалКонт", 1040, 760, false)
    // A var because saves and snapshots replace it; the page lambdas read it through closures,
    // such as user = { currentUser } for the ПалПара page.
    var currentUser = snapshot.session?.user ?: return

    // PalSwitch acts as a checkbox here; its accessible name stands in for a visible label that is
    // a separate component.
    val showSubscriptions = PalSwitch().apply {
        isSelected = currentUser.showSubscriptions
        accessibleContext.accessibleName = "Показывать мои подписки"
    }
    val profileAvatar = JLabel(userAvatarIcon(controller, currentUser, 70))
    val profileName = rawLabel(currentUser.displayName, 19, PalColors.INK, true)
    val profileStatus = label("", 14, PalColors.MUTED)
    // Starts from the stored links; value() is read when the profile is saved.
    val profileLinks = ProfileLinksEditor(currentUser.profileLinks)

    val displayName = JTextField(currentUser.displayName).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        font = palFont(15)
        putClientProperty("FlatLaf.style", "arc: 19; margin: 6,11,6,11")
    }
    val bio = JTextArea(currentUser.bio, 4, 30).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        lineWrap = true
        wrapStyleWord = true
        font = palFont(15)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 16),
            BorderFactory.createEmptyBorder(9, 11, 9, 11),
        )
        maximumSize = Dimension(Int.MAX_VALUE, 105)
    }

    val profile = pagePanel()
    lateinit var saveProfile: JButton
    profile.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 78)
        add(profileAvatar)
        add(hGap(14))
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(profileName)
            add(label("@${currentUser.handle}", 13, PalColors.BLUE))
            // Any tier other than premium and business shows as the basic tier.
            add(
                label(
                    when (currentUser.accountTier) {
                        "premium" -> "Тариф Premium"
                        "business" -> "Тариф Business"
                        else -> "Базовый тариф"
                    },
                    14,
                    PalColors.MUTED,
                ),
            )
        })
    })
    profile.add(vGap(18))
    // The phone row is owned by the settings window so its own dialogs stack above it.
    profile.add(AccountPhoneSettingsRow(controller, dialog.dialog))
    profile.add(vGap(8))
    profile.add(actionRow("Мои ПалЛики", Glyph.PERSON) {
        showProfileAvatarGallery(dialog.dialog, controller)
    })
    profile.add(vGap(4))
    profile.add(label("Имя", 14, PalColors.MUTED, true).apply { alignmentX = Component.LEFT_ALIGNMENT })
    profile.add(vGap(5))
    profile.add(displayName)
    profile.add(vGap(12))
    profile.add(label("О себе", 14, PalColors.MUTED, true).apply { alignmentX = Component.LEFT_ALIGNMENT })
    profile.add(vGap(5))
    profile.add(bio)
    profile.add(vGap(12))
    profile.add(profileLinks)
    profile.add(vGap(12))
    profile.add(JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        add(label("Показывать мои подписки", 14, PalColors.INK, true), BorderLayout.CENTER)
        add(showSubscriptions, BorderLayout.EAST)
    })
    profile.add(vGap(8))
    profile.add(profileStatus)
    profile.add(vGap(10))
    saveProfile = primaryButton("Сохранить профиль") {
        // The save button and switch stay disabled until the request answers.
        saveProfile.isEnabled = false
        showSubscriptions.isEnabled = false
        profileStatus.text = "Сохраняю…"
        // The calls and copy flags are taken from currentUser unchanged, so a profile save resends
        // the privacy values last stored there rather than the unsaved checkboxes.
        controller.updatePublicProfile(
            displayName = displayName.text,
            bio = bio.text,
            allowNonContactCalls = currentUser.allowNonContactCalls,
            allowContentCopy = currentUser.allowContentCopy,
            profileLinks = profileLinks.value(),
            showSubscriptions = showSubscriptions.isSelected,
        ) { ok, text ->
            saveProfile.isEnabled = true
            // Re-enabled whatever the result; the status colour tells success from failure.
            showSubscriptions.isEnabled = true
            profileStatus.text = text
            profileStatus.foreground = if (ok) PalColors.GREEN else PalColors.DANGER
            if (ok) {
                // Only showSubscriptions is copied into currentUser here; name and bio come back
                // through refresh() and the settings listener, which replaces currentUser with the
                // session user.
                currentUser = currentUser.copy(showSubscriptions = showSubscriptions.isSelected)
                controller.refresh()
            }
        }
    }.apply {
        alignmentX = Component.LEFT_ALIGNMENT
        font = palFont(15)
        preferredSize = Dimension(220, 42)
        minimumSize = Dimension(160, 42)
        maximumSize = Dimension(Int.MAX_VALUE, 42)
    }
    profile.add(saveProfile)
    profile.add(vGap(8))
    profile.add(actionRow("Посмотреть мой профиль", Glyph.PERSON) {
        showUserProfileDialog(dialog.dialog, controller, currentUser)
    })
    profile.add(vGap(8))
    profile.add(actionRow("Копировать @логин", Glyph.COPY) { copyText("@${currentUser.handle}") })
    // Confirmed first; the window closes before logout so no page reacts to the missing session.
    profile.add(actionRow("Выйти из аккаунта", Glyph.LOGOUT, danger = true) {
        if (confirmAction(dialog.dialog, "Выйти из ПалКонт?", "Локальный медиакэш останется на компьютере.")) {
            dialog.dispose()
            controller.logout()
        }
    })

    // Shares currentUser through a getter and a setter, so an updated user from that page replaces
    // the one the other pages read.
    val palPara = createPalParaSettingsPage(
        parent = dialog.dialog,
        controller = controller,
        user = { currentUser },
        onChange = { currentUser = it },
    )

    // Starts as a loading line; loadAccountSecurity in openAfterShown sets the real state.
    val securityStatus = label("Проверяю состояние защиты…", 12, PalColors.MUTED)
    // lateinit because each of the two rows hides or shows the other after its dialog finishes.
    lateinit var configureSecurity: JButton
    lateinit var disableSecurity: JButton
    // After setup succeeds the status turns green and the disable row replaces this one.
    configureSecurity = actionRow("Настроить резервную почту и PIN", Glyph.LOCK) {
        showAccountSecuritySetupDialog(dialog.dialog, controller) {
            securityStatus.text = "Дополнительная защита включена"
            securityStatus.foreground = PalColors.GREEN
            configureSecurity.isVisible = false
            disableSecurity.isVisible = true
        }
    }
    // Kept disabled until the security status has loaded, so setup is not offered before the state
    // is known.
    configureSecurity.isEnabled = false
    disableSecurity = actionRow("Отключить дополнительную защиту", Glyph.LOCK, danger = true) {
        // After protection is turned off the status goes back to muted and the setup row returns,
        // enabled.
        showDisableAccountSecurityDialog(dialog.dialog, controller) {
            securityStatus.text = "Дополнительная защита пока не настроена"
            securityStatus.foreground = PalColors.MUTED
            configureSecurity.isVisible = true
            configureSecurity.isEnabled = true
            disableSecurity.isVisible = false
        }
    }
    // Hidden until the loaded status says protection is configured.
    disableSecurity.isVisible = false
    val passkeyBody = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
    }
    // First render from the snapshot passed in; the settings listener renders again on each new
    // snapshot.
    showSettingsDialog_renderPasskeys(
        target = passkeyBody,
        controller = controller,
        dialog = dialog,
        available = snapshot.passkeyAvailable,
        loading = snapshot.passkeysLoading,
        passkeys = snapshot.passkeys,
    )
    val security = pagePanel().apply {
        add(label("Безопасность", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Пароль, резервная почта и PIN помогают защитить вход и важные действия с аккаунтом.", 13, PalColors.MUTED, 3))
        add(vGap(16))
        add(securityStatus)
        add(vGap(12))
        add(configureSecurity)
        add(disableSecurity)
        add(actionRow("Изменить пароль", Glyph.EDIT) { showChangePasswordDialog(dialog.dialog, controller) })
        add(vGap(18))
        add(label("Passkey и Windows Hello", 15, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("Passkey позволяет входить без пароля через Windows Hello или совместимый FIDO2-ключ.", 11, PalColors.MUTED, 3))
        add(vGap(8))
        add(passkeyBody)
    }

    val privacyStatus = label("", 11, PalColors.MUTED)
    // Ordered key-to-label map; save maps the combo's selected index back to the key by position.
    val mentionModes = linkedMapOf("everyone" to "Все", "contacts" to "Мои контакты", "nobody" to "Никто")
    val externalMentions = JComboBox<String>(mentionModes.values.toTypedArray()).localizeChoices().apply {
        // An unknown stored value shows as everyone.
        selectedItem = mentionModes[currentUser.externalMentions] ?: "Все"
        maximumSize = Dimension(Int.MAX_VALUE, 40)
        alignmentX = Component.LEFT_ALIGNMENT
    }
    val globalSearch = JCheckBox("Показывать профиль в глобальном поиске", currentUser.globalSearchVisible)
    val contentCopy = JCheckBox("Разрешать копирование моих сообщений", currentUser.allowContentCopy)
    val outsideCalls = JCheckBox("Разрешать звонки не из контактов", currentUser.allowNonContactCalls)
    // Grouped so styling, disabling and re-enabling treat all three the same.
    val privacyChecks = arrayOf(globalSearch, contentCopy, outsideCalls)

    // countCache fills this as size and file count; the noun follows pluralRu, e.g. 3 files give
    // "файла", 11 give "файлов", 21 give "файл".
    val cacheSize = label("Подсчитываю…", 13, PalColors.MUTED)
    // The cache is counted when the dialog opens and again once it has been cleared.
    fun countCache() = controller.cacheSummary { (bytes, files) ->
        cacheSize.text = "${formatFileSize(bytes)} · $files ${pluralRu(files, "файл", "файла", "файлов")}"
    }
    val storagePage = pagePanel().apply {
        add(label("Память на компьютере", 18, PalColors.INK, true))
        add(vGap(7))
        add(cacheSize)
        add(vGap(10))
        add(wrapText("Аватары, изображения, видео и аудио сохраняются на компьютере и повторно с сервера не загружаются.", 12, PalColors.MUTED, 3))
        add(vGap(18))
        // Opens the cache folder through the controller; no confirmation is needed.
        add(actionRow("Открыть папку кэша", Glyph.FOLDER_OPEN, action = controller::openCacheFolder))
        add(actionRow("Очистить кэш", Glyph.DELETE_SWEEP, danger = true) {
            if (confirmAction(dialog.dialog, "Очистить медиакэш?", "Файлы можно будет снова загрузить с сервера.")) {
                // countCache is passed as the completion, so the size is counted again once
                // clearing is done.
                controller.clearMediaCache(::countCache)
                // The label shows this pending text until the cache has been counted again.
                cacheSize.text = "Кэш очищается…"
            }
        })
        add(vGap(18))
        add(label("Данные аккаунта", 15, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("Можно сохранить копию своих данных или открыть управление удалением аккаунта.", 13, PalColors.MUTED, 3))
        add(vGap(8))
        add(actionRow("Выгрузить мои данные", Glyph.DOWNLOAD) { showAccountExport(dialog.dialog, controller) })
        // Appears both here and on the services page; both open the same deletion dialog.
        add(actionRow("Управление удалением аккаунта", Glyph.DELETE, danger = true) {
            showAccountDeletion(dialog.dialog, controller)
        })
    }

    val privacyPage = pagePanel().apply {
        add(label("Конфиденциальность", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Управляйте поиском профиля, копированием материалов и входящими звонками.", 12, PalColors.MUTED, 3))
        add(vGap(16))
        privacyChecks.forEach { option ->
            option.isOpaque = false
            // Bold font for the options, matching the headings of the other pages.
            option.font = palFont(13, true)
            option.foreground = PalColors.INK
            option.alignmentX = Component.LEFT_ALIGNMENT
            add(option)
            add(vGap(9))
        }
        add(vGap(8))
        add(label("Упоминания вне моих чатов", 13, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("Кто может присылать тихие уведомления через ваш @ник в публичных группах и каналах.", 12, PalColors.MUTED, 3))
        add(vGap(6))
        add(externalMentions)
        add(vGap(10))
        add(privacyStatus)
        add(vGap(10))
        lateinit var savePrivacy: JButton
        // Runs up to three requests in order: profile flags (calls and copying), then search
        // visibility only if it changed, then external mentions. A failure stops the chain and
        // shows that step's message; every control stays disabled until finishPrivacy runs once at
        // the end.
        savePrivacy = primaryButton("Сохранить конфиденциальность") {
            savePrivacy.isEnabled = false
            // The selected index maps to the key at the same position of mentionModes.
            val wantedMentions = mentionModes.keys.elementAt(externalMentions.selectedIndex)
            externalMentions.isEnabled = false
            val wantedSearch = globalSearch.isSelected
            val wantedCalls = outsideCalls.isSelected
            val wantedCopy = contentCopy.isSelected
            privacyChecks.forEach { it.isEnabled = false }
            privacyStatus.text = "Сохраняю…"
            // Compared with currentUser before the request, so visibility is sent only when the
            // box differs from the stored value.
            val searchChanged = wantedSearch != currentUser.globalSearchVisible
            // Re-enables the privacy controls and shows the final result.
            fun finishPrivacy(completed: Boolean, message: String?) {
                // Re-enables the save button, the mentions box and all three checkboxes together.
                savePrivacy.isEnabled = true
                externalMentions.isEnabled = true
                privacyChecks.forEach { it.isEnabled = true }
                privacyStatus.text = message
                privacyStatus.foreground = if (completed) PalColors.GREEN else PalColors.DANGER
            }
            // Name and bio are resent from currentUser, so this save leaves the profile text as
            // stored.
            controller.updatePublicProfile(
                displayName = currentUser.displayName,
                bio = currentUser.bio,
                allowNonContactCalls = wantedCalls,
                allowContentCopy = wantedCopy,
            ) { ok, text ->
                val applyMentions = {
                    controller.updateExternalMentions(wantedMentions) { mentionsOk, mentionsText ->
                        finishPrivacy(
                            mentionsOk,
                            if (mentionsOk) {
                                "Настройки конфиденциальности сохранены"
                            } else {
                                "Основные параметры сохранены, но упоминания ещё не применены: $mentionsText"
                            },
                        )
                    }
                }
                // Search visibility is updated only after the profile flags succeeded; mentions
                // follow only if that succeeds too.
                if (ok && searchChanged) {
                    controller.updateGlobalSearchVisibility(wantedSearch) { searchOk, searchText ->
                        if (searchOk) applyMentions() else finishPrivacy(false, searchText)
                    }
                } else if (ok) {
                    // Visibility unchanged: go straight to the mentions step.
                    applyMentions()
                } else {
                    // The profile request failed; nothing after it is sent.
                    finishPrivacy(false, text)
                }
            }
        }.apply {
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 42)
        }
        add(savePrivacy)
    }

    // The loading line is replaced by renderDeviceSessions when loadDeviceSessions answers.
    val sessionsBody = pagePanel().apply {
        border = BorderFactory.createEmptyBorder()
        add(label("Загружаю список сеансов…", 12, PalColors.MUTED))
    }
    // Both panels hold their own resources and are closed in windowClosed.
    val deviceQrImport = DeviceQrImportPanel(controller)
    val pendingDeviceApproval = PendingDeviceApprovalPanel(controller)
    val sessionsPage = pagePanel().apply {
        add(label("Устройства и сеансы", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Здесь показаны устройства, на которых выполнен вход в аккаунт. Чужой сеанс можно завершить сразу.", 12, PalColors.MUTED, 3))
        add(pendingDeviceApproval)
        add(vGap(16))
        add(deviceQrImport)
        add(vGap(16))
        add(sessionsBody)
    }

    // Starts from the current autostart state as WindowsStartupManager reports it.
    val launchAtLogin = JCheckBox(
        "Запускать ПалКонт при входе в Windows",
        WindowsStartupManager.isEnabled(),
    ).apply {
        isOpaque = false
        font = palFont(13, true)
        foreground = PalColors.INK
    }
    val applicationStatus = label("", 11, PalColors.MUTED)
    val applicationPage = pagePanel().apply {
        add(label("Приложение", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Параметры запуска и обслуживания лёгкого Windows-клиента.", 12, PalColors.MUTED, 3))
        add(vGap(6))
        add(label("Установленная версия: 0.3.128", 12, PalColors.BLUE, true))
        add(vGap(16))
        add(label("Язык ПалКонт", 12, PalColors.MUTED, true))
        add(vGap(6))
        add(languageButton().apply { maximumSize = Dimension(Int.MAX_VALUE, 42) })
        add(vGap(16))
        add(launchAtLogin)
        launchAtLogin.addActionListener {
            // On failure the box is flipped back so it shows the actual autostart state, and the
            // error message is shown in red.
            WindowsStartupManager.setEnabled(launchAtLogin.isSelected).fold(
                onSuccess = {
                    applicationStatus.foreground = PalColors.GREEN
                    applicationStatus.text = if (launchAtLogin.isSelected) "Автозапуск включён" else "Автозапуск выключен"
                },
                onFailure = {
                    launchAtLogin.isSelected = !launchAtLogin.isSelected
                    applicationStatus.foreground = PalColors.DANGER
                    applicationStatus.text = it.message.orEmpty()
                },
            )
        }
        add(vGap(8))
        add(applicationStatus)
        add(vGap(12))
        add(actionRow("Проверить обновления", Glyph.REFRESH) {
            showWindowsUpdateDialog(dialog.dialog)
        })
        add(actionRow("Открыть папку кэша", Glyph.FOLDER_OPEN, action = controller::openCacheFolder))
    }

    // The notification preferences are read from local storage once, when the window is built.
    val storedNotifications = DesktopNotificationSettings.load()
    val allNotifications = JCheckBox("Показывать уведомления ПалКонт", storedNotifications.enabled)
    val messageNotifications = JCheckBox("Личные и групповые сообщения", storedNotifications.messages)
    val callNotifications = JCheckBox("Входящие звонки", storedNotifications.calls)
    val mailNotifications = JCheckBox("Почта ПалКонт", storedNotifications.mail)
    val channelNotifications = JCheckBox("Каналы, приглашения и предложка", storedNotifications.channels)
    val moderationNotifications = JCheckBox("Решения и обращения модерации", storedNotifications.moderation)
    val notificationPreview = JCheckBox("Показывать текст и отправителя", storedNotifications.showPreview)
    val notificationStatus = label("", 11, PalColors.MUTED)
    // The detailed switches depend on the master switch and are disabled while it is off.
    val notificationChildren = listOf(
        messageNotifications,
        callNotifications,
        mailNotifications,
        channelNotifications,
        moderationNotifications,
        notificationPreview,
    )
    val notificationsPage = pagePanel().apply {
        add(label("Уведомления", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("ПалКонт работает через область уведомлений Windows. Здесь можно отдельно управлять сообщениями, звонками, почтой, каналами и модерацией.", 12, PalColors.MUTED, 4))
        add(vGap(16))
        (listOf(allNotifications) + notificationChildren).forEach { option ->
            option.isOpaque = false
            // The master switch is bold and followed by a larger gap than the detailed ones.
            option.font = palFont(13, option == allNotifications)
            option.foreground = PalColors.INK
            option.alignmentX = Component.LEFT_ALIGNMENT
            add(option)
            add(vGap(if (option == allNotifications) 13 else 8))
        }
        allNotifications.addActionListener {
            showSettingsDialog_updateNotificationControls(notificationChildren, allNotifications)
        }
        // Run once so the detailed switches start disabled when notifications are off.
        showSettingsDialog_updateNotificationControls(notificationChildren, allNotifications)
        add(vGap(6))
        val saveNotificationsButton = primaryButton("Сохранить уведомления") {
            // All seven flags are stored locally in one call, including the detailed ones while
            // the master is off; nothing is sent to the server and the status always turns green.
            DesktopNotificationSettings.save(
                DesktopNotificationPreferences(
                    enabled = allNotifications.isSelected,
                    messages = messageNotifications.isSelected,
                    calls = callNotifications.isSelected,
                    mail = mailNotifications.isSelected,
                    channels = channelNotifications.isSelected,
                    moderation = moderationNotifications.isSelected,
                    showPreview = notificationPreview.isSelected,
                ),
            )
            notificationStatus.foreground = PalColors.GREEN
            notificationStatus.text = "Настройки уведомлений сохранены"
        }.apply {
            maximumSize = Dimension(Int.MAX_VALUE, 42)
        }
        add(saveNotificationsButton)
        add(vGap(8))
        add(notificationStatus)
        add(vGap(14))
        // Opens the Windows notification settings, or tells the user where to find them.
        add(actionRow("Открыть уведомления Windows", Glyph.EXTERNAL) {
            openWindowsNotificationSettings(dialog.dialog)
        })
    }

    // The second callback exists only for the business tier; other tiers pass null.
    val appearance = DesktopAppearancePanel(
        dialog.dialog,
        { showProfileAssetsAction(dialog.dialog, controller) },
        if (currentUser.accountTier == "business") {
            {
                // The settings window closes first, then the stores section is selected and the
                // user's own store profile opens over the main window.
                dialog.dispose()
                controller.selectDestination(RootDestination.STORES)
                showOwnStoreProfileAction(parent, controller)
            }
        } else {
            null
        },
        controller,
    )

    val servicesPage = pagePanel().apply {
        add(label("Возможности аккаунта", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Тарифы, промокоды, покупки и помощь с аккаунтом.", 12, PalColors.MUTED, 4))
        add(vGap(16))
        add(actionRow("Тарифы Premium и Business", Glyph.STAR) {
            showTariffsDialog(dialog.dialog, controller)
        })
        add(actionRow("Активировать промокод", Glyph.STAR) {
            showPromoRedeem(dialog.dialog, controller) { controller.refresh() }
        })
        add(actionRow("Редакция ПалСити", Glyph.CHANNEL) {
            // The modal settings close first: the newsroom opens over the main window, where they
            // would block it.
            dialog.dispose()
            showPalCityEditorialWorkspace(parent, controller)
        })
        add(actionRow("Магазин, корзина и покупки", Glyph.STORE) {
            // Closes settings and switches the main window to the stores section.
            dialog.dispose()
            controller.selectDestination(RootDestination.STORES)
        })
        add(actionRow("Подать апелляцию", Glyph.GAVEL) {
            showModerationAppeal(dialog.dialog, controller) { controller.refresh() }
        })
        add(actionRow("Экспорт данных", Glyph.DOWNLOAD) {
            showAccountExport(dialog.dialog, controller)
        })
        add(actionRow("Удалить аккаунт", Glyph.DELETE, danger = true) {
            showAccountDeletion(dialog.dialog, controller)
        })
        add(vGap(20))
        add(label("Внешние сервисы", 15, PalColors.INK, true))
        add(vGap(6))
        add(wrapText("В действующей версии внешние аккаунты не подключены. ПалКонт не запрашивает их пароли и не получает данные без отдельного разрешения пользователя.", 11, PalColors.MUTED, 4))
    }

    val documents = createLegalDocumentsPage { url -> openExternalPage(dialog.dialog, url) }
    val helpPage = pagePanel().apply {
        add(label("Помощь и поддержка", 18, PalColors.INK, true))
        add(vGap(8))
        add(wrapText("Кратко опишите проблему, укажите дату и раздел приложения. Не отправляйте пароль, коды подтверждения и лишние персональные данные.", 12, PalColors.MUTED, 4))
        add(vGap(16))
        add(actionRow("Чат ПалКонт: @support", Glyph.CHAT) {
            // The settings window closes only when the support chat opened.
            controller.openDirectByHandle("support") { ok, _ ->
                if (ok) dialog.dispose()
            }
        })
        add(actionRow("Написать по-русски", Glyph.INBOX) {
            openMailClient(dialog.dialog, "support@messenger.example", "Обращение в поддержку ПалКонт")
        })
        add(actionRow("Официальная страница поддержки", Glyph.EXTERNAL) {
            openExternalPage(dialog.dialog, "https://messenger.example/support/")
        })
        add(vGap(20))
        add(label("Принцип ПалКонт", 15, PalColors.GREEN, true))
        add(vGap(6))
        add(wrapText("Сервис коммуникаций предназначен для законного общения, дружбы и созидания. Безопасность и уважение к другим участникам обязательны во всех пространствах ПалКонт.", 12, PalColors.INK, 4))
    }
    // The cache is counted once while the window is built, before it opens.
    countCache()

    val aboutPage = pagePanel().apply {
        val logoLabel = JLabel(loadFullBrandLogo(170)).apply {
            alignmentX = Component.LEFT_ALIGNMENT
        }
        add(logoLabel)
        add(vGap(18))
        add(label("ПалКонт для Windows 0.3.128", 17, PalColors.INK, true))
        add(vGap(7))
        // The transport detail is green while the live connection is up and muted otherwise.
        add(label(snapshot.transportState.detail, 12, if (snapshot.liveConnected) PalColors.GREEN else PalColors.MUTED))
        add(vGap(14))
        add(wrapText("Сообщения, звонки и общие материалы ПалКонт на компьютере.", 13, PalColors.MUTED, 3))
        add(vGap(18))
        add(createOwnerInformation { showThirdPartyLicenses(dialog.dialog) })
        add(vGap(16))
        add(label("Язык ПалКонт", 12, PalColors.INK, true))
        add(vGap(4))
        add(rawLabel(DesktopI18n.language.nativeName, 12, PalColors.MUTED))
    }

    // Does its work only while it is the selected page; see showSettingsDialog_selectSettings.
    val reports = LazyReportsSettingsPage(controller)

    val telegramPage = pagePanel().apply {
        add(actionRow("Перенос из Telegram", Glyph.ARCHIVE) {
            showTelegramImportDialog(dialog.dialog, controller)
        })
    }

    // The order sets both the card order and the navigation order; a group heading is inserted
    // wherever the group changes, so the entries of one group must stay next to each other.
    val destinations = listOf(
        SettingsDestination("profile", "Профиль", "Имя, аватар и аккаунт", Glyph.PERSON, "Аккаунт", profile),
        SettingsDestination("palpara", "ПалПара", "Анкета и публикация 18+", Glyph.PEOPLE, "Аккаунт", palPara),
        SettingsDestination("security", "Безопасность", "Пароль, PIN и почта", Glyph.LOCK, "Аккаунт", security),
        SettingsDestination("privacy", "Конфиденциальность", "Видимость и звонки", Glyph.VISIBILITY, "Аккаунт", privacyPage),
        SettingsDestination("devices", "Устройства", "Активные сеансы", Glyph.MANAGE_ACCOUNTS, "Аккаунт", sessionsPage),
        SettingsDestination("notifications", "Уведомления", "Сообщения и звонки", Glyph.NOTIFICATIONS, "Приложение", notificationsPage),
        SettingsDestination("storage", "Данные и хранилище", "Кеш, экспорт, удаление", Glyph.ARCHIVE, "Приложение", storagePage),
        SettingsDestination("telegram-import", "Перенос из Telegram", "Публикации, каналы и группы", Glyph.ARCHIVE, "Приложение", telegramPage),
        SettingsDestination("appearance", "Оформление и темы", "Шапка, фон, цвета и свои эмодзи", Glyph.MEDIA, "Приложение", appearance),
        SettingsDestination("application", "Windows-клиент", "Язык, запуск, обновления", Glyph.SETTINGS, "Приложение", applicationPage),
        SettingsDestination("services", "Возможности", "Тариф, кошелёк, жалобы", Glyph.STAR, "Сервисы", servicesPage),
        SettingsDestination("reports", "Жалобы и решения", "Статусы и обжалование", Glyph.GAVEL, "Сервисы", reports),
        SettingsDestination("documents", "Документы", "Соглашения и правила", Glyph.FILE, "Помощь", documents),
        SettingsDestination("help", "Помощь", "Чат и обращения", Glyph.CHAT, "Помощь", helpPage),
        SettingsDestination("about", "О ПалКонт", "Версия и состояние", Glyph.INFO, "Помощь", aboutPage),
    )
    // Cards are keyed by destination.key, which show() uses to switch pages.
    val pageLayout = CardLayout()
    val pageCards = JPanel(pageLayout).apply { background = PalColors.SURFACE }
    destinations.forEach { destination ->
        // The reports page scrolls on its own; every other page gets wrapped.
        val page = if (destination.key == "reports") destination.content else settingsScroll(destination.content)
        // Each page is registered under its key.
        pageCards.add(page, destination.key)
    }

    // Ordered so the selection styling walks the buttons in navigation order.
    val navigationButtons = linkedMapOf<SettingsDestination, JButton>()
    val navigationBody = JPanel().apply {
        background = PalColors.BACKGROUND
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        border = BorderFactory.createEmptyBorder(20, 14, 22, 14)
    }
    navigationBody.add(label("НАСТРОЙКИ", 10, PalColors.BLUE, true).apply {
        border = BorderFactory.createEmptyBorder(0, 10, 0, 0)
    })
    navigationBody.add(vGap(5))
    navigationBody.add(label("ПалКонт", 23, PalColors.INK, true).apply {
        border = BorderFactory.createEmptyBorder(0, 10, 0, 0)
    })
    navigationBody.add(vGap(18))
    // Starts empty so the first group gets its heading without a gap above it.
    var currentGroup = ""
    destinations.forEach { destination ->
        if (destination.group != currentGroup) {
            // Every later group starts with a 12 px gap and then its heading.
            if (currentGroup.isNotEmpty()) navigationBody.add(vGap(12))
            currentGroup = destination.group
            navigationBody.add(label(destination.group, 10, PalColors.MUTED, true).apply {
                border = BorderFactory.createEmptyBorder(0, 10, 4, 0)
            })
        }
        val button = settingsNavigationButton(destination)
        navigationButtons[destination] = button
        navigationBody.add(button)
        navigationBody.add(vGap(3))
    }
    // Glue keeps the buttons packed at the top of the column.
    navigationBody.add(Box.createVerticalGlue())

    // Leaving the reports page goes back to the services page.
    reports.onBack = {
        showSettingsDialog_selectSettings(
            reports,
            appearance,
            pageLayout,
            pageCards,
            navigationButtons,
            destinations.first { it.key == "services" },
        )
    }
    // Finishing on the appearance page also goes back to the services page.
    appearance.onDone = {
        showSettingsDialog_selectSettings(
            reports,
            appearance,
            pageLayout,
            pageCards,
            navigationButtons,
            destinations.first { it.key == "services" },
        )
    }
    navigationButtons.forEach { (destination, button) ->
        button.addActionListener {
            // Each navigation button selects its own destination.
            showSettingsDialog_selectSettings(
                reports,
                appearance,
                pageLayout,
                pageCards,
                navigationButtons,
                destination,
            )
        }
    }
    val navigationScroll = JScrollPane(navigationBody).apply {
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, PalColors.LINE)
        viewport.background = PalColors.BACKGROUND
        horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = 18
        // A fixed 270 px column; the height comes from the layout.
        preferredSize = Dimension(270, 0)
    }

    dialog.content.add(navigationScroll, BorderLayout.WEST)
    dialog.content.add(pageCards, BorderLayout.CENTER)
    // Opens on the first destination, the profile page; this also sets the page-active flags for
    // reports and appearance.
    showSettingsDialog_selectSettings(
        reports,
        appearance,
        pageLayout,
        pageCards,
        navigationButtons,
        destinations.first(),
    )
    // Returns early once the window is gone. The work is posted with invokeLater and checked again
    // there, since the window may close in between.
    val settingsSubscription: AutoCloseable = controller.addListener { latest ->
        if (!dialog.dialog.isDisplayable) return@addListener
        SwingUtilities.invokeLater {
            if (dialog.dialog.isDisplayable) {
                // A snapshot without a session (ended elsewhere: a 401) closes the dialog, as the
                // account's deletion and "Выйти из аккаунта" do.
                if (latest.session == null) return@invokeLater dialog.dispose()
                // The session's user replaces currentUser, so later saves and page getters read
                // the newest values.
                latest.session?.user?.let { currentUser = it }
                // Only the header avatar and name follow the snapshot; text fields keep what the
                // user typed.
                profileAvatar.icon = userAvatarIcon(controller, currentUser, 70)
                profileName.text = currentUser.displayName
                // Passkeys are rendered again from each snapshot, so create, delete and refresh
                // results show up here.
                showSettingsDialog_renderPasskeys(
                    target = passkeyBody,
                    controller = controller,
                    dialog = dialog,
                    available = latest.passkeyAvailable,
                    loading = latest.passkeysLoading,
                    passkeys = latest.passkeys,
                )
            }
        }
    }
    // Every page that holds a subscription or background work is closed with the window.
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            settingsSubscription.close()
            deviceQrImport.close()
            pendingDeviceApproval.close()
            reports.close()
            appearance.close()
        }
    })
    dialog.openAfterShown {
        // Answers are dropped once the window is gone; a null status means loading failed and the
        // error replaces the loading text.
        controller.loadAccountSecurity { status, error ->
            if (!dialog.dialog.isDisplayable) return@loadAccountSecurity
            if (status == null) {
                securityStatus.text = error.orEmpty()
                securityStatus.foreground = PalColors.DANGER
                return@loadAccountSecurity
            }
            val enabled = status.configured
            securityStatus.text = if (enabled) {
                "Дополнительная защита включена"
            } else {
                "Дополнительная защита пока не настроена"
            }
            securityStatus.foreground = if (enabled) PalColors.GREEN else PalColors.MUTED
            // Setup becomes clickable only now; exactly one of the two rows is visible from here
            // on.
            configureSecurity.isEnabled = true
            configureSecurity.isVisible = !enabled
            disableSecurity.isVisible = enabled
        }
        // The device list is loaded after the window is shown and rendered only while it is still
        // open.
        controller.loadDeviceSessions { sessions, error ->
            if (!dialog.dialog.isDisplayable) return@loadDeviceSessions
            // The loading placeholder is replaced by the device rows (with their revoke buttons),
            // or by the error text when loading failed.
            renderDeviceSessions(sessionsBody, controller, sessions, error)
        }
        // Passkey results arrive through the snapshot listener, not through a callback here.
        controller.refreshPasskeys()
    }
}

/**
 * Builds the dating-profile page: publication switch, gender with its icon, birth date, city,
 * texts, goals, wanted gender and age range, and the 18+ consent. Save validates the draft locally
 * before sending it, and hands the updated user to onChange.
 */
fun createPalParaSettingsPage(
    parent: Component,
    controller: DesktopController,
    user: () -> PalUser,
    onChange: (PalUser) -> Unit,
): JPanel {
    // The user is read once for the initial values; later changes come in through onChange only.
    val initialUser = user()
    val initialDating = initialUser.dating

    // Starts from the stored publication flag.
    val enabled = JCheckBox("Показывать мою анкету в ПалПаре", initialDating.enabled).apply {
        isOpaque = false
        font = palFont(13, true)
        foreground = PalColors.INK
        alignmentX = Component.LEFT_ALIGNMENT
    }
    val publicationState = label("", 11, PalColors.MUTED)
    val status = label("", 11, PalColors.MUTED).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 44)
    }

    // Keys parallel to the combo labels, so selectedIndex maps straight to a key; unknown stored
    // genders start at index 0.
    val genderKeys = arrayOf("unspecified", "male", "female")
    val genderBox = JComboBox(arrayOf("Не указан", "Мужчина", "Женщина")).localizeChoices().apply {
        selectedIndex = when (initialUser.gender) {
            "male" -> 1
            "female" -> 2
            else -> 0
        }
        font = palFont(13)
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        putClientProperty("FlatLaf.style", "arc: 19")
    }
    val genderIcon = JLabel().apply {
        preferredSize = Dimension(42, 42)
        minimumSize = preferredSize
        maximumSize = preferredSize
    }
    // The icon follows the combo: male and female get their own picture, anything else the status
    // picture.
    fun refreshGenderIcon() = createPalParaSettingsPageRefreshGenderIcon(genderIcon, genderKeys, genderBox)
    refreshGenderIcon()
    genderBox.addActionListener { refreshGenderIcon() }

    // The stored birth date is formatted for input by palParaBirthDateInput; the placeholder shows
    // the expected pattern.
    val birthDate = createPalParaSettingsPageTextField(palParaBirthDateInput(initialUser.birthDate), "ДД.ММ.ГГГГ")
    val city = createPalParaSettingsPageTextField(initialDating.city, "Например, Казань")
    val about = createPalParaSettingsPageTextArea(initialDating.about, rows = 4, height = 104)
    // Interests are joined with ", " for editing; the draft sends the raw text back for validation
    // to split.
    val interests = createPalParaSettingsPageTextArea(initialDating.interests.joinToString(", "), rows = 2, height = 72)
    val lookingForText = createPalParaSettingsPageTextArea(initialDating.lookingForText, rows = 3, height = 88)

    // Used only for the initial ticks; the saved goals are read from the checkboxes.
    val selectedGoals = initialDating.goals.toMutableSet()
    val goalChecks = linkedMapOf<String, JCheckBox>()
    // Two columns, as many rows as the goals need.
    val goalsPanel = JPanel(GridLayout(0, 2, 12, 5)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 172)
    }
    // One checkbox per goal in PALPARA_GOALS order, each with its icon, indexed by key for the
    // save step.
    PALPARA_GOALS.forEach { goal ->
        val check = JCheckBox(goal.title, selectedGoals.contains(goal.key)).apply {
            isOpaque = false
            font = palFont(11, true)
            foreground = PalColors.INK
        }
        goalChecks[goal.key] = check
        goalsPanel.add(JPanel(BorderLayout(7, 0)).apply {
            isOpaque = false
            add(JLabel(ResourceImageIcon(goal.iconResource, 30)), BorderLayout.WEST)
            add(check, BorderLayout.CENTER)
        })
    }

    // Keys parallel to the combo labels; an unknown stored value selects "any".
    val lookingForKeys = arrayOf("male", "female", "any")
    val lookingForGender = JComboBox(arrayOf("Мужчину", "Женщину", "Неважно")).localizeChoices().apply {
        selectedIndex = when (initialDating.lookingForGender) {
            "male" -> 0
            "female" -> 1
            else -> 2
        }
        font = palFont(13)
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        putClientProperty("FlatLaf.style", "arc: 19")
    }
    // A missing age bound leaves the field empty with its placeholder.
    val minAge = createPalParaSettingsPageTextField(initialDating.lookingForMinAge?.toString().orEmpty(), "от 18")
    val maxAge = createPalParaSettingsPageTextField(initialDating.lookingForMaxAge?.toString().orEmpty(), "до 100")
    val ageRange = JPanel(GridLayout(1, 2, 12, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 68)
        add(createPalParaSettingsPageFieldGroup("Возраст от", minAge))
        add(createPalParaSettingsPageFieldGroup("Возраст до", maxAge))
    }
    // Pre-ticked only when the profile was published and its stored consent version equals the
    // fixed version string here; otherwise consent must be given again.
    val consent = JCheckBox(
        "Мне исполнилось 18 лет, и я согласен(на) опубликовать анкету",
        initialDating.enabled && initialDating.consentVersion == "1.0-2026-08-07",
    ).apply {
        isOpaque = false
        font = palFont(12, true)
        foreground = PalColors.INK
        alignmentX = Component.LEFT_ALIGNMENT
    }
    // lateinit because the publication-state helper changes the save button's text.
    lateinit var save: JButton
    // Must only run after save is assigned; the calls below come after that point.
    fun refreshPublicationState() = createPalParaSettingsPageRefreshPublicationState(enabled, publicationState, consent, initialDating, save)
    // Toggling publication updates the hint, the consent box and the button text at once.
    enabled.addActionListener { refreshPublicationState() }

    // The first text is overwritten by refreshPublicationState right after construction.
    save = primaryButton(if (enabled.isSelected) "Сохранить и опубликовать" else "Сохранить анкету") {
        // The draft carries the raw field texts; validatePalParaDraft parses and checks them.
        val draft = PalParaDraft(
            enabled = enabled.isSelected,
            gender = genderKeys[genderBox.selectedIndex],
            birthDateInput = birthDate.text,
            city = city.text,
            about = about.text,
            interestsText = interests.text,
            goals = goalChecks.filterValues { it.isSelected }.keys,
            lookingForGender = lookingForKeys[lookingForGender.selectedIndex],
            lookingForMinAgeText = minAge.text,
            lookingForMaxAgeText = maxAge.text,
            lookingForText = lookingForText.text,
            consentAccepted = consent.isSelected,
        )
        // Invalid drafts only show the message; no request is sent.
        val result = validatePalParaDraft(draft)
        when (result) {
            is PalParaValidation.Invalid -> {
                status.foreground = PalColors.DANGER
                status.text = result.message
            }
            is PalParaValidation.Valid -> {
                // Disabled while the request runs; re-enabled in the callback whatever the result.
                save.isEnabled = false
                status.foreground = PalColors.MUTED
                status.text = "Сохраняю анкету…"
                // Sends the validated gender, ISO birth date, dating profile and consent flag from
                // the Valid result.
                controller.updatePalPara(
                    gender = result.gender,
                    birthDate = result.birthDateIso,
                    dating = result.dating,
                    consent18 = result.datingConsent,
                ) { success, message, updatedUser ->
                    save.isEnabled = true
                    // Green on success, red on failure, with the server's message.
                    status.foreground = if (success) PalColors.GREEN else PalColors.DANGER
                    status.text = message
                    // On success with an updated user the shared currentUser is replaced, the
                    // publication state is recomputed, and the message colour drops back to muted.
                    if (success && updatedUser != null) {
                        onChange(updatedUser)
                        refreshPublicationState()
                        status.foreground = PalColors.MUTED
                    }
                }
            }
        }
    }.apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 43)
    }
    // First run, now that save exists.
    refreshPublicationState()

    val page = pagePanel()
    page.add(JPanel(BorderLayout(12, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 58)
        add(JLabel(ResourceImageIcon("palpara_status.png", 48)), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(label("ПалПара", 20, PalColors.INK, true))
            add(label("Добровольная анкета знакомств 18+", 11, PalColors.MUTED))
        }, BorderLayout.CENTER)
    })
    page.add(vGap(14))
    page.add(enabled)
    page.add(vGap(4))
    page.add(publicationState)
    page.add(vGap(16))

    val profileTitle = label("Ваш профиль", 12, PalColors.INK, true).apply { alignmentX = Component.LEFT_ALIGNMENT }
    page.add(profileTitle)
    page.add(vGap(6))
    page.add(JPanel(BorderLayout(10, 0)).apply {
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 43)
        add(genderIcon, BorderLayout.WEST)
        add(genderBox, BorderLayout.CENTER)
    })
    page.add(vGap(5))
    page.add(wrapText(
        "Пол используется только для корректного отображения анкеты и иконки ПалПары.",
        10,
        PalColors.MUTED,
        2,
    ))
    page.add(vGap(13))
    // The field group adds the hint below the birth-date field.
    page.add(createPalParaSettingsPageFieldGroup(
        "Дата рождения*",
        birthDate,
        "Формат ДД.ММ.ГГГГ. Сервер проверяет возраст; полная дата другим пользователям не показывается.",
    ))
    page.add(vGap(13))
    page.add(createPalParaSettingsPageFieldGroup("Город", city))
    page.add(vGap(13))
    page.add(createPalParaSettingsPageFieldGroup("О себе · до 800 символов", about))
    page.add(vGap(13))
    page.add(createPalParaSettingsPageFieldGroup("Увлечения через запятую · до 12", interests))

    page.add(vGap(16))
    val goalsTitle = label("Цели знакомства*", 12, PalColors.INK, true).apply { alignmentX = Component.LEFT_ALIGNMENT }
    page.add(goalsTitle)
    page.add(vGap(7))
    page.add(goalsPanel)

    page.add(vGap(15))
    page.add(createPalParaSettingsPageFieldGroup("Кого Вы ищете", lookingForGender))
    page.add(vGap(13))
    page.add(ageRange)
    page.add(vGap(13))
    page.add(createPalParaSettingsPageFieldGroup("Что важно в человеке · до 500 символов", lookingForText))

    page.add(vGap(15))
    page.add(consent)
    page.add(vGap(3))
    page.add(wrapText(
        "Пользователи увидят данные анкеты, но не увидят полную дату рождения, контакты и сведения защиты аккаунта.",
        10,
        PalColors.MUTED,
        3,
    ))
    // Opens the terms over the settings window.
    page.add(flatButton("Условия размещения анкеты") { showPalParaTermsDialog(parent) }.apply {
        foreground = PalColors.BLUE
        font = palFont(11, true)
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 34)
    })
    page.add(vGap(8))
    page.add(status)
    page.add(vGap(8))
    page.add(save)
    return page
}

private fun showPalParaTermsDialog(parent: Component) {
    val dialog = secondaryDialog(parent, "Условия размещения анкеты", 610, 650)
    val body = dialog.body
    body.add(JLabel(ResourceImageIcon("palpara_status.png", 48)).apply { alignmentX = Component.LEFT_ALIGNMENT })
    body.add(vGap(8))
    body.add(label("ПалПара · отдельное согласие 18+", 19, PalColors.INK, true))
    body.add(label("Редакция 1.0 от 7 августа 2026 года", 11, PalColors.MUTED))
    body.add(vGap(18))

    // Heading and body pairs shown in this order.
    val sections = listOf(
        "Как предоставляется согласие" to "ПалПара выключена по умолчанию. Совершеннолетний пользователь сам заполняет анкету, отмечает согласие и публикует её. Сервер фиксирует версию и время подтверждения.",
        "1. Что будет видно" to "Другим пользователям могут показываться имя, аватар, пол, возраст, город, описание, интересы, цели, кого Вы ищете, возрастной диапазон и предпочтения. Полная дата рождения, контакты, пароль, PIN и коды подтверждения скрыты.",
        "2. Цель размещения" to "Анкета используется только для добровольного поиска знакомств и общения внутри ПалКонт с учётом настроек доступа и ограничений.",
        "3. Подтверждение возраста" to "Пользователь подтверждает, что ему исполнилось 18 лет и дата рождения достоверна. Сервер заново рассчитывает возраст и не включает анкету несовершеннолетнего пользователя.",
        "4. Срок и отзыв" to "Согласие действует, пока анкета включена. Отключение прекращает дальнейший показ и считается отзывом согласия. При следующем включении условия подтверждаются снова.",
        "5. Безопасность" to "Не публикуйте адрес проживания, документы, банковские сведения, пароли или коды. На подозрительную анкету или сообщение можно пожаловаться."
    )
    // Each section is a bold heading, a wrapped paragraph and a 14 px gap.
    for ((heading, text) in sections) {
        body.add(label(heading, 13, PalColors.INK, true).apply { alignmentX = Component.LEFT_ALIGNMENT })
        body.add(vGap(4))
        body.add(wrapText(text, 11, PalColors.MUTED, 5).apply { alignmentX = Component.LEFT_ALIGNMENT })
        body.add(vGap(14))
    }
    dialog.open()
}

private fun settingsNavigationButton(destination: SettingsDestination): JButton {
    // The HTML label puts the title in bold over a smaller subtitle; both are escaped so angle
    // brackets or ampersands in them show as text.
    val button = JButton(
        "<html><b>${escapeHtml(destination.title)}</b><br><span style='font-size:9px'>${escapeHtml(destination.subtitle)}</span></html>",
        LineIcon(destination.glyph, PalColors.MUTED, 19),
    ).apply {
        font = palFont(13)
        foreground = PalColors.INK
        background = PalColors.BACKGROUND
        // Drawn flat; showSettingsDialog_selectSettings turns the content area on only for the
        // selected page.
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isOpaque = false
        horizontalAlignment = JButton.LEFT
        iconTextGap = 11
        alignmentX = Component.LEFT_ALIGNMENT
        preferredSize = Dimension(238, 52)
        maximumSize = Dimension(Int.MAX_VALUE, 52)
        margin = Insets(6, 11, 6, 8)
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        putClientProperty("FlatLaf.style", "arc: 16; borderWidth: 0")
        // The screen reader name joins title and subtitle.
        accessibleContext.accessibleName = "${destination.title}. ${destination.subtitle}"
    }
    return button
}
fun colorPreviewButton(title: String, value: Color): JButton = JButton().apply {
    // The client property marks the button as keeping its own colours.
    putClientProperty("drabenor.appearance.fixedColors", true)
    alignmentX = Component.LEFT_ALIGNMENT
    maximumSize = Dimension(Int.MAX_VALUE, 42)
    preferredSize = Dimension(420, 42)
    font = palFont(13, true)
    isFocusPainted = false
    putClientProperty("FlatLaf.style", "arc: 18")
    updateColorPreview(this, title, value)
}
fun updateColorPreview(button: JButton, title: String, value: Color) {
    // Each channel is two hex digits, e.g. a colour with red 18, green 52 and blue 86 gives
    // "#123456" after the title.
    button.text = "$title · #%02X%02X%02X".format(value.red, value.green, value.blue)
    button.background = value
    // Dark text on light colours, white text on dark ones.
    val luminance = (0.2126 * value.red + 0.7152 * value.green + 0.0722 * value.blue) / 255.0
    // Weighted sum scaled to 0..1: white gives 1.0 and dark text; pure blue gives 0.072 and white
    // text; mid grey 128 gives about 0.50 and also white text.
    button.foreground = if (luminance > 0.58) Color(0x172033) else Color.WHITE
}
internal fun openExternalPage(parent: Component, value: String) {
    // require throws when the desktop API is missing; that, a malformed URI or a failing browser
    // all end in the same error message.
    runCatching { require(Desktop.isDesktopSupported()); Desktop.getDesktop().browse(URI(value)) }
        .onFailure { UiDialogs.showMessageDialog(parent, "Windows не открыл ссылку", "Не удалось открыть страницу", JOptionPane.ERROR_MESSAGE) }
}
private fun openMailClient(parent: Component, address: String, subject: String) {
    // URLEncoder encodes spaces as "+", which mail clients do not read as spaces in a mailto link,
    // so they are turned into "%20": "a b" becomes "a%20b".
    val encodedSubject = URLEncoder.encode(subject, Charsets.UTF_8).replace("+", "%20")
    runCatching {
        require(Desktop.isDesktopSupported())
        Desktop.getDesktop().mail(URI("mailto:$address?subject=$encodedSubject"))
    }.onFailure {
        // Without a mail client the address is copied to the clipboard and the user is told so.
        copyText(address)
        UiDialogs.showMessageDialog(parent, "Почтовое приложение не найдено. Адрес поддержки скопирован.", "Адрес скопирован", JOptionPane.INFORMATION_MESSAGE)
    }
}

private fun openWindowsNotificationSettings(parent: Component) {
    // Explorer opens the ms-settings notifications page; if starting it fails, the user is told
    // the path instead.
    runCatching { ProcessBuilder("explorer.exe", "ms-settings:notifications").start() }
        .onFailure {
            UiDialogs.showMessageDialog(parent, "Откройте «Параметры Windows → Система → Уведомления».", "Настройки Windows", JOptionPane.INFORMATION_MESSAGE)
        }
}

fun settingsScroll(content: JPanel, transparent: Boolean = false): JScrollPane {
    // The page goes inside a ScrollableColumn wrapper rather than straight into the viewport.
    val wrapper = ScrollableColumn()
    wrapper.add(content)
    return JScrollPane(wrapper).apply {
        border = null
        // The transparent variant leaves pane and viewport non-opaque so the background behind
        // shows through.
        isOpaque = !transparent
        viewport.isOpaque = !transparent
        // SIMPLE_SCROLL_MODE repaints the whole view on each scroll instead of copying pixels,
        // which a non-opaque viewport needs to paint correctly.
        if (transparent) viewport.scrollMode = JViewport.SIMPLE_SCROLL_MODE
        viewport.background = PalColors.SURFACE
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        // 18 px per wheel notch or arrow click.
        verticalScrollBar.unitIncrement = 18
        // Scroll back to the top the first time the pane becomes visible
        var firstShow = true
        // Reacts only to the first change into the showing state; the flag keeps later hides and
        // shows from jumping back to the top.
        addHierarchyListener { event ->
            if (firstShow && isShowing && event.changeFlags and java.awt.event.HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                firstShow = false
                // Posted to run after the pending layout, so the reset is not undone by it.
                SwingUtilities.invokeLater { viewport.viewPosition = Point(0, 0) }
            }
        }
    }
}

/**
 * Fills the sessions panel: the error text when sessions is null, a notice when the list is empty,
 * or one row per device plus a button to end every other session.
 */
private fun renderDeviceSessions(
    panel: JPanel,
    controller: DesktopController,
    sessions: List<PalDeviceSession>?,
    error: String?
) {
    // Cleared first so repeated calls replace the content instead of appending.
    panel.removeAll()
    when {
        sessions == null -> panel.add(label(error.orEmpty(), 12, PalColors.DANGER))
        sessions.isEmpty() -> panel.add(label("Других активных сеансов нет", 12, PalColors.MUTED))
        else -> {
            sessions.forEach { device ->
                val row = JPanel(BorderLayout(12, 0)).apply {
                    isOpaque = false
                    alignmentX = Component.LEFT_ALIGNMENT
                    maximumSize = Dimension(Int.MAX_VALUE, 66)
                    border = BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE)
                }
                val details = JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    // A blank device name falls back to the platform name.
                    add(label(device.deviceName.ifBlank { platformName(device) }, 13, PalColors.INK, true))
                    // The current device is marked in green; others show the platform and last
                    // activity, or a placeholder when none is given.
                    add(label(
                        if (device.current) "Это устройство · ${platformName(device)}"
                        else "${platformName(device)} · активность ${device.lastSeenAt.orEmpty().ifBlank { "не указана" }}",
                        11,
                        if (device.current) PalColors.GREEN else PalColors.MUTED
                    ))
                }
                row.add(details, BorderLayout.CENTER)
                // Only devices other than the current one get a revoke button.
                if (!device.current) row.add(flatButton("Завершить") {
                    if (confirmAction(panel, "Завершить сеанс?", "На выбранном устройстве потребуется войти снова.")) {
                        // Revoking one session is confirmed first; renderDeviceSessionsResult
                        // reloads the list on success.
                        controller.revokeDeviceSession(device.id) { success, message ->
                            renderDeviceSessionsResult(controller, panel, success, message)
                        }
                    }
                }.apply { foreground = PalColors.DANGER }, BorderLayout.EAST)
                panel.add(row)
                panel.add(vGap(8))
            }
            // The bulk button appears only when at least one other session exists.
            if (sessions.any { !it.current }) {
                panel.add(vGap(8))
                panel.add(outlinedButton("Завершить остальные сеансы") {
                    showRevokeOtherSessionsDialog(panel, controller)
                }.apply {
                    alignmentX = Component.LEFT_ALIGNMENT
                    maximumSize = Dimension(260, 40)
                    foreground = PalColors.DANGER
                })
            }
        }
    }
    // Needed after removeAll and add so the new rows are laid out and painted.
    panel.revalidate()
    panel.repaint()
}

/**
 * Matched case-insensitively; any platform not listed reads as an unknown device.
 */
private fun platformName(device: PalDeviceSession): String = when (device.platform.lowercase()) {
    "windows" -> "Windows"
    "android" -> "Android"
    "ios" -> "iPhone или iPad"
    "macos" -> "macOS"
    "linux" -> "Linux"
    else -> "Неизвестное устройство"
}

/**
 * Asks for a backup address and the current password, then starts the setup;
 * accountSecuritySetupChallenge handles the emailed code and PIN.
 */
private fun showAccountSecuritySetupDialog(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    val backupEmail = JTextField(28)
    val password = JPasswordField(28)
    val form = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Резервная почта", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(backupEmail)
        add(vGap(11))
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(password)
    }
    val result = UiDialogs.showConfirmDialog(
        parent, form, "Дополнительная защита", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE
    )
    // Cancel or closing the dialog ends here without a request.
    if (result != JOptionPane.OK_OPTION) return
    controller.startAccountSecuritySetup(backupEmail.text, String(password.password)) { challenge, message ->
        accountSecuritySetupChallenge(password, parent, controller, onDone, challenge, message)
    }
}

private fun showDisableAccountSecurityDialog(
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit
) {
    // The warning comes before the password is asked for, so a cancelled first step sends nothing.
    if (!confirmAction(
            parent,
            "Отключить дополнительную защиту?",
            "Критичные действия больше не будут подтверждаться резервной почтой и PIN."
        )
    ) return
    val password = JPasswordField(28)
    val form = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(password)
    }
    val result = UiDialogs.showConfirmDialog(
        parent, form, "Подтверждение отключения", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
    )
    if (result != JOptionPane.OK_OPTION) return
    // The field's characters are copied into a String for the request, and the copied char array
    // is then overwritten.
    val passwordChars = password.password
    val passwordValue = String(passwordChars)
    passwordChars.fill('\u0000')
    // "security_settings" names the protected action; disableAccountSecurityCallback decides
    // whether a code and PIN are needed.
    controller.startProtectedAction("security_settings", passwordValue) { challenge, message ->
        disableAccountSecurityCallback(parent, controller, passwordValue, onDone, challenge, message)
    }
}

/**
 * Ends every other session after confirmation and the current password, with an optional
 * code-and-PIN step in revokeOtherSessionsCallback.
 */
private fun showRevokeOtherSessionsDialog(parent: JPanel, controller: DesktopController) {
    if (!confirmAction(
            parent,
            "Завершить остальные сеансы?",
            "ПалКонт отключит аккаунт на всех устройствах, кроме текущего."
        )
    ) return
    val password = JPasswordField(28)
    val form = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(password)
    }
    val result = UiDialogs.showConfirmDialog(
        parent, form, "Завершение сеансов", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE
    )
    if (result != JOptionPane.OK_OPTION) return
    val passwordChars = password.password
    val passwordValue = String(passwordChars)
    passwordChars.fill('\u0000')
    // "revoke_sessions" names the protected action whose confirmation token the completion step
    // sends.
    controller.startProtectedAction("revoke_sessions", passwordValue) { challenge, message ->
        revokeOtherSessionsCallback(parent, controller, passwordValue, challenge, message)
    }
}

/** Открытое окно обновления; не плодится при повторном открытии. */
private var activeWindowsUpdateDialog: JDialog? = null

/** Запрашивает текущий и новый пароль и запускает защищённую смену пароля. */
private fun showChangePasswordDialog(
    parent: Component,
    controller: DesktopController,
) {
    // Three fields: current password, new password and its repeat.
    val current = JPasswordField(28)
    val next = JPasswordField(28)
    val repeat = JPasswordField(28)
    val content = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label("Текущий пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(current)
        add(vGap(11))
        add(label("Новый пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(next)
        add(vGap(11))
        add(label("Повторите новый пароль", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(repeat)
    }
    if (
        UiDialogs.showConfirmDialog(
            parent,
            content,
            "Изменить пароль",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
        ) != JOptionPane.OK_OPTION
    ) {
        return
    }
    // The three values are read before any request is made.
    val currentValue = String(current.password)
    val nextValue = String(next.password)
    val repeatValue = String(repeat.password)
    current.password.fill('\u0000')
    next.password.fill('\u0000')
    repeat.password.fill('\u0000')
    // A mismatch is reported locally; no request is sent.
    if (nextValue != repeatValue) {
        UiDialogs.showMessageDialog(
            parent,
            "Новые пароли не совпадают",
            "Пароль не изменён",
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }
    // The current password starts the "change_password" protected action;
    // handlePasswordChangeChallenge completes it directly or after a code-and-PIN step.
    controller.startProtectedAction("change_password", currentValue) { challenge, deliveryError ->
        handlePasswordChangeChallenge(
            parent,
            controller,
            currentValue,
            nextValue,
            challenge,
            deliveryError,
        )
    }
}

/** Просит код из письма и PIN и передаёт их в onConfirm. */
fun showSecurityConfirmation(
    parent: Component,
    challenge: PalAccountSecurityChallenge,
    onConfirm: (String, String) -> Unit,
) {
    // Eight-column fields for the emailed code and the PIN.
    val code = JTextField(8)
    val pin = JPasswordField(8)
    val content = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        // The masked address from the challenge, or a generic phrase when it is blank.
        val target = challenge.maskedEmail.ifBlank { "резервную почту" }
        add(wrapText("Код отправлен на $target.", 12, PalColors.MUTED, 2))
        add(vGap(11))
        add(label("Код из письма", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(code)
        add(vGap(11))
        add(label("PIN из 4 цифр", 12, PalColors.MUTED, true))
        add(vGap(5))
        add(pin)
    }
    // Reads the answer; the field values are taken below whatever it was.
    val accepted = UiDialogs.showConfirmDialog(
        parent,
        content,
        "Подтверждение безопасности",
        JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.PLAIN_MESSAGE,
    ) == JOptionPane.OK_OPTION
    // Read before the fields are emptied; the code is trimmed.
    val enteredPin = pin.password
    val enteredCode = code.text.trim()
    // Both fields are emptied whether the user accepted or cancelled.
    pin.text = ""
    code.text = ""
    try {
        if (accepted) {
            // onConfirm runs only on OK and gets the code and the PIN as a String.
            onConfirm(enteredCode, String(enteredPin))
        }
    } finally {
        // The PIN char array is overwritten even if onConfirm throws.
        enteredPin.fill('\u0000')
    }
}

/** Показывает состояние обновления, скачивает установщик с прогрессом и запускает его. */
fun showWindowsUpdateDialog(parent: Component, initialResult: WindowsUpdateCheckResult? = null) {
    val activeDialog = activeWindowsUpdateDialog
    // At most one update window at a time: a second call brings the open one forward instead of
    // creating another.
    if (activeDialog != null && activeDialog.isDisplayable) {
        activeDialog.toFront()
        activeDialog.requestFocus()
        return
    }
    // The owner window is kept so launching the installer can close the app.
    val owner = parent as? Window ?: SwingUtilities.getWindowAncestor(parent)
    val dialog = secondaryDialog(parent, "Обновление ПалКонт", 500, 420, modal = true)
    // Recorded so later calls find this window; cleared in windowClosed.
    activeWindowsUpdateDialog = dialog.dialog
    val client = WindowsUpdateClient()
    val status = wrapText("Проверяю обновления…", 14, PalColors.INK, 1)
    val details = wrapText("Это может занять несколько секунд.", 13, PalColors.MUTED, 4)
    // Hidden until a download starts; the painted string shows sizes or states.
    val progress = JProgressBar().apply {
        isVisible = false
        isStringPainted = true
        maximumSize = Dimension(Int.MAX_VALUE, 22)
        alignmentX = Component.LEFT_ALIGNMENT
    }
    // The offered update, the downloaded installer, the running worker and the primary button are
    // shared with the check and download steps below.
    val state = WindowsUpdateDialogState()
    dialog.body.add(JLabel(loadFullBrandLogo(176)).apply { alignmentX = Component.LEFT_ALIGNMENT })
    dialog.body.add(vGap(22))
    dialog.body.add(label("Обновление приложения", 20, PalColors.INK, true))
    dialog.body.add(vGap(10))
    dialog.body.add(status)
    dialog.body.add(vGap(8))
    dialog.body.add(details)
    dialog.body.add(vGap(18))
    dialog.body.add(progress)
    dialog.body.add(Box.createVerticalGlue())
    dialog.body.add(
        JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(outlinedButton("Закрыть") { dialog.dispose() })
            // One button with three roles chosen from the shared state: launch the installer once
            // it is downloaded, download once an update is known, otherwise check again.
            state.primary = primaryButton("Проверяю…") {
                val ready = state.installer
                val update = state.available
                if (ready != null) {
                    runCatching {
                        // Launching needs the update info; if it is missing, runCatching reports
                        // the failure like any other.
                        requireNotNull(update)
                        client.launchInstaller(ready, update).getOrThrow()
                    }.onSuccess {
                        // The update window closes before the app is asked to exit for the
                        // installer.
                        dialog.dispose()
                        // Walks the owner chain to the first DrabeNorFrame so the app exits for the
                        // installer. If there is no such frame, it falls back to disposing the
                        // nearest owner.
                        generateSequence(owner) { it.owner }
                            .filterIsInstance<DrabeNorFrame>()
                            .firstOrNull()
                            ?.exitForInstaller()
                            ?: owner?.dispose()
                    }.onFailure {
                        // The window stays open with the error text so the user can try again.
                        status.text = it.message ?: "Не удалось открыть установщик"
                    }
                } else if (update != null) {
                    // An update is known but not yet downloaded: start the download.
                    beginUpdateDownload(progress, state, status, client, dialog, details, update)
                } else {
                    // No update known (none found, or the last check failed): check again.
                    beginUpdateCheck(state, progress, details, status, client, dialog)
                }
            }
            add(state.primary)
        },
    )
    dialog.dialog.addWindowListener(
        object : WindowAdapter() {
            override fun windowClosed(event: WindowEvent) {
                // A running check or download is cancelled when the window closes.
                state.worker?.cancel(true)
                // The global is cleared only if it still points at this window, so a newer window
                // is not forgotten.
                if (activeWindowsUpdateDialog === dialog.dialog) {
                    activeWindowsUpdateDialog = null
                }
            }
        },
    )
    // Without a previous result a check starts at once; with one, it is shown without a network
    // call.
    if (initialResult == null) {
        beginUpdateCheck(state, progress, details, status, client, dialog)
    } else {
        showUpdateCheckResult(state, status, details, initialResult)
    }
    dialog.open()
}

fun showProductDialog(
    parent: Component,
    controller: DesktopController,
    store: PalStore,
    product: PalStoreProduct,
) {
    // Filled only if the listener is called before close() returns; otherwise the function returns
    // without opening anything.
    var current: DesktopSnapshot? = null
    controller.addListener { current = it }.close()
    val snapshot = current ?: return
    // The empty lambda is passed as the final callback to showStoreProductDialog.
    showStoreProductDialog(parent, controller, store, product, snapshot, {})
}

fun chooseAttachmentSaveTarget(parent: Component, attachmentName: String): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Сохранить файл"
        // The attachment name is suggested as the file name in the current directory.
        selectedFile = File(attachmentName)
    }
    // null when the user cancels.
    return if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

fun chooseAttachmentDirectory(parent: Component): File? {
    val chooser = JFileChooser().apply {
        dialogTitle = "Папка для вложений"
        // Only directories can be picked and the all-files filter is removed; the save-style
        // dialog gives the approve button its save wording.
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        isAcceptAllFileFilterUsed = false
    }
    return if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
}

fun confirmAction(parent: Component, title: String, message: String, useContentBackground: Boolean = false): Boolean {
    if (!useContentBackground) {
        // The default path is a standard OK/Cancel warning; true only for OK.
        return UiDialogs.showConfirmDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION
    }
    // The content-background variant builds its own dialog with Cancel and OK buttons.
    val dialog = secondaryDialog(parent, title, 520, 280, useContentBackground = true)
    // Set only by the OK button; closing the window or Cancel leaves it false. It is read after
    // open() returns.
    var accepted = false
    dialog.body.add(uiBodyText(message, 15))
    dialog.body.add(vGap(20))
    val actions = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
        isOpaque = false
        add(outlinedButton("Отмена") { dialog.dispose() })
        add(primaryButton("Хорошо") {
            accepted = true
            dialog.dispose()
        })
    }
    dialog.body.add(actions)
    dialog.open()
    return accepted
}

fun promptText(parent: Component, title: String, labelText: String, initial: String): String? {
    // Prefilled with the initial value, 28 columns wide.
    val field = JTextField(initial, 28)
    val panel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(labelText, 12, PalColors.MUTED, true))
        add(vGap(6))
        add(field)
    }
    val result = UiDialogs.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
    // Trimmed text on OK; null on cancel or when the trimmed text is blank.
    return field.text.trim().takeIf { result == JOptionPane.OK_OPTION && it.isNotBlank() }
}

fun actionRow(
    title: String,
    glyph: Glyph,
    danger: Boolean = false,
    action: () -> Unit
): JButton = flatButton(
    title,
    LineIcon(glyph, if (danger) PalColors.DANGER else PalColors.MUTED, 19),
    action
).apply {
    // Danger rows use the danger colour for text and icon, and a bold font.
    foreground = if (danger) PalColors.DANGER else PalColors.INK
    font = palFont(13, danger)
    iconTextGap = 11
    alignmentX = Component.LEFT_ALIGNMENT
    maximumSize = Dimension(Int.MAX_VALUE, 39)
    preferredSize = Dimension(420, 39)
}

/**
 * The ampersand goes first so the entities added after it are not escaped again: "<b>&" becomes
 * "&lt;b&gt;&amp;".
 */
internal fun escapeHtml(value: String): String = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

internal fun pagePanel(): JPanel = JPanel().apply {
    // Every settings page starts from this surface colour, a vertical BoxLayout and 22/24 px
    // padding.
    background = PalColors.SURFACE
    layout = BoxLayout(this, BoxLayout.Y_AXIS)
    border = BorderFactory.createEmptyBorder(22, 24, 22, 24)
}

fun secondaryDialog(
    parent: Component,
    title: String,
    width: Int,
    height: Int,
    useScroll: Boolean = true,
    useContentBackground: Boolean = false,
    modal: Boolean = true,
    center: Boolean = true,
    resizable: Boolean = true,
    decorated: Boolean = true,
    dismissible: Boolean = true,
    preserveParentBounds: Boolean = false,
    scrollable: Boolean = useScroll,
): SecondaryDialog {
    // A dialog is white if any window in its owner chain is marked as white.
    val owner = generateSequence(secondaryDialogOwner(parent)) { it.owner }
    // Walks the owner chain upward from the chosen owner; one marked ancestor is enough to make
    // this dialog white.
    val inheritsWhiteSurface = owner.any { ancestor ->
        (ancestor as? RootPaneContainer)?.rootPane?.getClientProperty("drabenor.whiteDialogs") == true
    }
    // The content-background option is ignored inside a white chain, since white surfaces take
    // over.
    val dialog = SecondaryDialog(
        secondaryDialogOwner(parent), title, width, height, scrollable, useContentBackground && !inheritsWhiteSurface,
        modal, center, resizable, decorated, dismissible, preserveParentBounds,
    )
    if (inheritsWhiteSurface) {
        // The marker is copied onto this dialog so dialogs opened from it inherit the white
        // surface too.
        dialog.dialog.rootPane.putClientProperty("drabenor.whiteDialogs", true)
        // Content, body and any scroll panes directly in content are painted white.
        dialog.content.background = Color.WHITE
        dialog.body.background = Color.WHITE
        dialog.body.isOpaque = true
        (dialog.content.components.filterIsInstance<JScrollPane>()).forEach {
            it.background = Color.WHITE
            it.viewport.background = Color.WHITE
        }
    }
    return dialog
}

/**
 * Fits a requested rectangle into a work area with a 12 px margin: size is capped first, then the
 * position is clamped. E.g. work area 0,0,1920×1040 and request 1800,100,600×1200 give width 600,
 * height 1016, x clamped to 1308 and y to 12.
 */
fun secondaryDialogBounds(requested: Rectangle, workArea: Rectangle): Rectangle {
    val edgeMargin = 12
    // coerceAtLeast(1) keeps the size positive even on a work area smaller than both margins.
    val maxWidth = (workArea.width - edgeMargin * 2).coerceAtLeast(1)
    val maxHeight = (workArea.height - edgeMargin * 2).coerceAtLeast(1)
    val width = requested.width.coerceAtMost(maxWidth)
    val height = requested.height.coerceAtMost(maxHeight)
    val minX = workArea.x + edgeMargin
    val minY = workArea.y + edgeMargin
    // When the window is as wide as allowed, maxX equals minX, so coerceIn never gets an empty
    // range.
    val maxX = (workArea.x + workArea.width - width - edgeMargin).coerceAtLeast(minX)
    return Rectangle(
        requested.x.coerceIn(minX, maxX),
        requested.y.coerceIn(minY, (workArea.y + workArea.height - height - edgeMargin).coerceAtLeast(minY)),
        width,
        height
    )
}

fun secondaryDialogOwner(parent: Component): Window? {
    // The parent itself when it is a window, otherwise its nearest window ancestor, which may be
    // null.
    val anchor = (parent as? Window) ?: SwingUtilities.getWindowAncestor(parent)
    // A modal dialog counts only while it is the active, showing window.
    val activeModal = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        ?.takeIf { it is Dialog && it.isModal && it.isShowing }
    return when {
        activeModal == null -> anchor
        anchor == null -> activeModal
        // If the active modal was opened from the anchor's window (its owner chain reaches the
        // anchor), it becomes the owner so the new dialog stacks above it rather than behind it.
        activeModal.ownershipChainContains(anchor) -> activeModal
        else -> anchor
    }
}

/**
 * Walks from this window through each owner to the top, comparing by identity.
 */
private fun Window.ownershipChainContains(ancestor: Window): Boolean {
    var current: Window? = this
    while (current != null) {
        if (current === ancestor) return true
        current = current.owner
    }
    return false
}

private fun conversationPopupActionsOpen(conversation: PalConversation, parent: Component, controller: DesktopController) {
    // Already joined when the linked chat's id is in the loaded conversation list.
    val linkedChatId = conversation.linkedChatId
    val alreadyJoined = linkedChatId != null && controller.conversations.any { it.id == linkedChatId }
    // Joining is confirmed only when the user is not in the discussion yet; an existing member
    // opens it at once.
    if (alreadyJoined || confirmAction(parent, "Вступить в обсуждение?", "Связанный чат появится в списке ваших чатов.")) {
        controller.openChannelDiscussion(conversation)
    }
}

private fun showCreateConversationDialogUsersLoaded(
    query: String,
    search: JTextField,
    results: JPanel,
    selected: LinkedHashMap<String, PalUser>,
    kind: JComboBox<String>,
    controller: DesktopController,
    dialog: SecondaryDialog,
    selectedLabel: JLabel,
    users: List<PalUser>,
) {
    // Passes the loaded users on; the rebuild drops them if the query changed meanwhile.
    showCreateConversationDialogRebuildResults(search, results, selected, kind, controller, dialog, selectedLabel, users, query)
}

private fun showCreateConversationDialogHandleChecked(
    handle: JTextField,
    requested: String,
    setHandleAvailable: (Boolean?) -> Unit,
    handleStatus: JLabel,
    available: Boolean?,
    error: String?,
) {
    // The answer is ignored when the field no longer holds the handle that was checked, so only
    // the newest request sets the state.
    if (handle.text.trim().removePrefix("@").lowercase() != requested) {
        return
    }
    // Stored through the setter because the flag is a local var in the dialog function.
    setHandleAvailable(available)
    handleStatus.text = when (available) {
        true -> "Адрес @$requested свободен"
        false -> "Адрес @$requested уже занят"
        // null means the check itself failed; the server's error is shown when there is one.
        null -> error ?: "Не удалось проверить адрес"
    }
    handleStatus.foreground = when (available) {
        true -> PalColors.GREEN
        false -> PalColors.DANGER
        null -> PalColors.MUTED
    }
}

private fun showCreateConversationDialogSubmitted(
    dialog: SecondaryDialog,
    submit: JButton,
    success: Boolean,
    error: String?,
) {
    // Success closes the form; failure re-enables submit and shows the error, keeping the typed
    // values.
    if (success) {
        dialog.dispose()
    } else {
        submit.isEnabled = true
        UiDialogs.showMessageDialog(dialog.dialog, error ?: "Пространство не создано", "ПалКонт", JOptionPane.ERROR_MESSAGE)
    }
}

private fun showCreateConversationDialogUpdateSelectionLabel(selectedLabel: JLabel, selected: LinkedHashMap<String, PalUser>) {
    // Names are joined with ", " in pick order.
    selectedLabel.text = if (selected.isEmpty()) "Участники не выбраны" else "Выбрано: ${selected.values.joinToString { it.displayName }}"
}

private fun showCreateConversationDialogRebuildResults(
    search: JTextField,
    results: JPanel,
    selected: LinkedHashMap<String, PalUser>,
    kind: JComboBox<String>,
    controller: DesktopController,
    dialog: SecondaryDialog,
    selectedLabel: JLabel,
    users: List<PalUser>,
    query: String,
) {
    // Results for a query that is no longer in the search field are dropped.
    if (search.text.trim().removePrefix("@") != query) return
    // Stale results were dropped above; the rest replace the list.
    results.removeAll()
    if (users.isEmpty()) {
        // An empty list shows a hint under two characters and "nothing found" otherwise.
        results.add(
            label(
                if (query.length < 2) {
                    "Введите имя или @логин"
                } else {
                    "Ничего не найдено"
                },
                12,
                PalColors.MUTED,
            ),
        )
    } else {
        users.forEach { user ->
            val checkbox = JCheckBox().apply {
                isOpaque = false
                isSelected = selected.containsKey(user.id)
            }
            // In a group or channel the click toggles the user's selection; in direct-chat mode it
            // starts the chat and closes the form.
            val pick = {
                val managed = kind.selectedIndex != 0
                if (managed) {
                    // The same user clicked again is removed, then the checkbox is synced with the
                    // map.
                    if (selected.containsKey(user.id)) selected.remove(user.id) else selected[user.id] = user
                    checkbox.isSelected = selected.containsKey(user.id)
                    showCreateConversationDialogUpdateSelectionLabel(selectedLabel, selected)
                } else {
                    controller.startDirectConversation(user)
                    dialog.dispose()
                }
            }
            // The whole row runs the same pick as the checkbox.
            val row = ConversationButton(pick)
            // The checkbox keeps its own clicks, so ticking it picks the user as a click on the row does.
            checkbox.addActionListener { pick() }
            // Fixed 58 px rows: avatar on the left, name and handle in the middle, checkbox on the
            // right.
            row.layout = BorderLayout(10, 0)
            row.maximumSize = Dimension(Int.MAX_VALUE, 58)
            row.preferredSize = Dimension(520, 58)
            row.add(JLabel(userAvatarIcon(controller, user, 40, false)), BorderLayout.WEST)
            row.add(
                JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(user.displayName, 13, PalColors.INK, true))
                    add(label("@${user.handle}", 11, PalColors.MUTED))
                },
                BorderLayout.CENTER,
            )
            row.add(checkbox, BorderLayout.EAST)
            results.add(row)
        }
    }
    results.revalidate()
    results.repaint()
}

private fun showCreateConversationDialogSearchUsers(search: JTextField, controller: DesktopController, results: JPanel, selected: LinkedHashMap<String, PalUser>, kind: JComboBox<String>, dialog: SecondaryDialog, selectedLabel: JLabel, it: ActionEvent) {
    // The same normalization as in the rebuild check, so the answer for this query passes it.
    val query = search.text.trim().removePrefix("@")
    // Below two characters no request is sent; the list shows the typing hint.
    if (query.length < 2) {
        showCreateConversationDialogRebuildResults(
            search, results, selected, kind, controller, dialog, selectedLabel,
            emptyList(), query,
        )
    } else {
        // The answer is applied only if the field still holds this query.
        controller.searchUsers(query) { users ->
            showCreateConversationDialogUsersLoaded(
                query, search, results, selected, kind, controller, dialog, selectedLabel,
                users,
            )
        }
    }
}

private fun showCreateConversationDialogUpdateKind(
    kind: JComboBox<String>,
    managedFields: JPanel,
    selectedLabel: JLabel,
    submit: JButton,
    results: JPanel,
    dialog: SecondaryDialog,
) {
    // Index 0 is the direct chat: the fields, the selection summary and the submit button are
    // hidden.
    val managed = kind.selectedIndex != 0
    managedFields.isVisible = managed
    selectedLabel.isVisible = managed
    submit.isVisible = managed
    // The button names what index 2 (channel) or 1 (group) will create.
    submit.text = if (kind.selectedIndex == 2) "Создать канал" else "Создать группу"
    results.components.forEach { it.repaint() }
    dialog.revalidate()
    dialog.repaint()
}

private fun showManagedConversationDialogMemberRemoved(members: CommunityPagedPanel<PalUser>, memberStatus: ContentBodyText, dialog: SecondaryDialog, controller: DesktopController, accountToken: String, saved: Boolean, error: String?) {
    // Nothing is updated once the form is closed or another account is signed in.
    if (!showManagedConversationDialogCurrentForm(
            dialog,
            controller,
            accountToken,
        )
    ) {
        return
    }
    // Success reloads the list; failure shows the error under it.
    if (saved) {
        members.reload()
    } else {
        memberStatus.text = error ?: "Не удалось удалить участника"
        memberStatus.isVisible = true
    }
    dialog.revalidate()
    dialog.repaint()
}

private fun showManagedConversationDialogReloadMembers(members: CommunityPagedPanel<PalUser>, dialog: SecondaryDialog, controller: DesktopController, accountToken: String) {
    // Reloads only while the form is still current.
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
        members.reload()
    }
}

private fun showManagedConversationDialogOpenMemberProfile(dialog: SecondaryDialog, controller: DesktopController, user: PalUser, accountToken: String) {
    // Opens the profile only while the form is still current.
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
        showUserProfileDialog(dialog.dialog, controller, user)
    }
}

private fun showManagedConversationDialogRemoveMemberOnly(user: PalUser, controller: DesktopController, dialog: SecondaryDialog, memberStatus: ContentBodyText, accountToken: String, conversation: PalConversation, members: CommunityPagedPanel<PalUser>) {
    // Removes without banning.
    showManagedConversationDialogRemoveMember(
        controller,
        dialog,
        memberStatus,
        accountToken,
        conversation,
        members,
        user,
        false,
    )
}

private fun showManagedConversationDialogRemoveAndBlockMember(user: PalUser, controller: DesktopController, dialog: SecondaryDialog, memberStatus: ContentBodyText, accountToken: String, conversation: PalConversation, members: CommunityPagedPanel<PalUser>) {
    // Removes and bans, so the user cannot rejoin.
    showManagedConversationDialogRemoveMember(
        controller,
        dialog,
        memberStatus,
        accountToken,
        conversation,
        members,
        user,
        true,
    )
}

private fun showManagedConversationDialogManageIfCurrent(action: () -> Unit, dialog: SecondaryDialog, controller: DesktopController, accountToken: String) {
    // Runs a management action only while the form is still current.
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) action()
}

private fun showManagedConversationDialogSettingsSaved(dialog: SecondaryDialog, saveSettings: JButton, canEditProfile: Boolean, saveStatus: ContentBodyText, saved: Boolean, error: String?) {
    // Answers that arrive after the window closed are dropped.
    if (!dialog.dialog.isDisplayable) return
    if (saved) {
        dialog.dispose()
    } else {
        // Re-enabled only when the user may edit, and the error stays visible.
        saveSettings.isEnabled = canEditProfile
        saveStatus.text = error ?: "Настройки не сохранены"
        saveStatus.isVisible = true
        dialog.revalidate()
        dialog.repaint()
    }
}

/**
 * The controller's newest copy of the space by id, or the captured one once it has left the list.
 */
private fun showManagedConversationDialogCurrentSpace(
    controller: DesktopController,
    conversation: PalConversation,
): PalConversation = controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation

// True while the dialog is still shown and the same account is signed in.
private fun showManagedConversationDialogCurrentForm(
    dialog: SecondaryDialog,
    controller: DesktopController,
    accountToken: String,
): Boolean = dialog.dialog.isDisplayable && controller.session?.token == accountToken

private fun showManagedConversationDialogUpdateJoinPolicy(
    access: JComboBox<String>,
    accessValues: LinkedHashMap<String, String>,
    join: JComboBox<String>,
    joinValues: LinkedHashMap<String, String>,
    canEditProfile: Boolean,
) {
    // Compared by label, since the combo holds labels rather than keys.
    val private = access.selectedItem == accessValues.getValue("private")
    // Private forces invitation-only and locks the box; otherwise the box follows canEditProfile.
    if (private) join.selectedItem = joinValues.getValue("invite_only")
    join.isEnabled = canEditProfile && !private
}

private fun showManagedConversationDialogRemoveMember(
    controller: DesktopController,
    dialog: SecondaryDialog,
    memberStatus: ContentBodyText,
    accountToken: String,
    conversation: PalConversation,
    members: CommunityPagedPanel<PalUser>,
    user: PalUser,
    ban: Boolean,
) {
    // Stops when the form is closed or the account changed.
    if (!showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) return
    val currentSpace = showManagedConversationDialogCurrentSpace(controller, conversation)
    // The permission is checked against the latest copy of the space and the signed-in user's id.
    if (!canRemoveConversationMember(
            currentSpace,
            user,
            controller.session?.user?.id,
            ban,
        )
    ) {
        return
    }
    val confirmed = confirmAction(
        dialog.dialog,
        if (ban) "Удалить и заблокировать?" else "Удалить участника?",
        if (ban) {
            "Пользователь не сможет вернуться в это пространство."
        } else {
            "Он сможет вернуться согласно правилам вступления."
        },
    )
    // The form is checked again after the confirmation, since the account may have changed while
    // it was open.
    if (!confirmed || !showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) return
    // An old error is hidden before the new request.
    memberStatus.isVisible = false
    // A non-null updated space counts as success.
    controller.removeConversationMember(
        showManagedConversationDialogCurrentSpace(controller, conversation),
        user,
        ban,
    ) { updated, error ->
        showManagedConversationDialogMemberRemoved(
            members,
            memberStatus,
            dialog,
            controller,
            accountToken,
            updated != null,
            error,
        )
    }
}

private fun showManagedConversationDialogMemberActions(controller: DesktopController, dialog: SecondaryDialog, accountToken: String, conversation: PalConversation, memberStatus: ContentBodyText, members: CommunityPagedPanel<PalUser>, user: PalUser): List<PopupAction> {
    // Builds a member row's menu; empty when the form is no longer current, so no menu opens.
    return buildList {
        if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
            add(
                PopupAction(
                    "Открыть профиль",
                    Glyph.PERSON,
                ) {
                    showManagedConversationDialogOpenMemberProfile(
                        dialog,
                        controller,
                        user,
                        accountToken,
                    )
                },
            )
            // The remove entry appears only when canRemoveConversationMember allows removal
            // without a ban.
            if (canRemoveConversationMember(
                    showManagedConversationDialogCurrentSpace(
                        controller,
                        conversation,
                    ),
                    user,
                    controller.session?.user?.id,
                    false,
                )
            ) {
                add(
                    PopupAction(
                        "Удалить из пространства",
                        Glyph.LOGOUT,
                        true,
                    ) {
                        showManagedConversationDialogRemoveMemberOnly(
                            user,
                            controller,
                            dialog,
                            memberStatus,
                            accountToken,
                            conversation,
                            members,
                        )
                    },
                )
            }
            // A separate check with ban set decides whether remove-and-block is offered.
            if (canRemoveConversationMember(
                    showManagedConversationDialogCurrentSpace(
                        controller,
                        conversation,
                    ),
                    user,
                    controller.session?.user?.id,
                    true,
                )
            ) {
                add(
                    PopupAction(
                        "Удалить и заблокировать",
                        Glyph.BLOCK,
                        true,
                    ) {
                        showManagedConversationDialogRemoveAndBlockMember(
                            user,
                            controller,
                            dialog,
                            memberStatus,
                            accountToken,
                            conversation,
                            members,
                        )
                    },
                )
            }
        }
    }
}

private fun showManagedConversationDialogLambda16(dialog: SecondaryDialog, controller: DesktopController, accountToken: String, it: PalUser) {
    if (showManagedConversationDialogCurrentForm(dialog, controller, accountToken)) {
        showUserProfileDialog(dialog.dialog, controller, it)
    }
}

private fun showManagedConversationDialogManage(dialog: SecondaryDialog, controller: DesktopController, accountToken: String, title: String, action: () -> Unit) {
    // Adds an outlined button whose action runs only while the form is current.
    dialog.body.add(
        outlinedButton(title) {
            showManagedConversationDialogManageIfCurrent(action, dialog, controller, accountToken)
        },
    )
}

// ── Managed conversation ─────────────────────────────────────────

// Saves the edited settings, but only while the same account is signed in and the dialog is still open.
private fun showManagedConversationDialogSave(
    controller: DesktopController,
    accountToken: String,
    dialog: SecondaryDialog,
    accessValues: LinkedHashMap<String, String>,
    joinValues: LinkedHashMap<String, String>,
    linkedChats: List<PalConversation>,
    linked: JComboBox<String>,
    saveSettings: JButton,
    saveStatus: ContentBodyText,
    title: JTextField,
    description: JTextArea,
    comments: JCheckBox,
    access: JComboBox<String>,
    join: JComboBox<String>,
    conversation: PalConversation,
    canEditProfile: Boolean,
) {
    // Stops if another account is signed in or the window has closed.
    if (controller.session?.token != accountToken || !dialog.dialog.isDisplayable) return
    // The labels come from the same maps, so first always finds an entry for them.
    val accessKey = accessValues.entries.first { it.value == access.selectedItem }.key
    val joinKey = joinValues.entries.first { it.value == join.selectedItem }.key
    // The first entry of the combo box means "no linked chat".
    val linkedId = linkedChats.getOrNull(linked.selectedIndex - 1)?.id
    // Disabled and the old error hidden while saving; showManagedConversationDialogSettingsSaved
    // restores them on failure.
    saveSettings.isEnabled = false
    saveStatus.isVisible = false
    // Saves against the newest copy of the space; a non-null answer counts as saved and closes the
    // window.
    controller.updateManagedConversation(
        showManagedConversationDialogCurrentSpace(controller, conversation),
        title.text,
        description.text,
        accessKey,
        joinKey,
        linkedId,
        comments.isSelected,
    ) { saved, error ->
        showManagedConversationDialogSettingsSaved(dialog, saveSettings, canEditProfile, saveStatus, saved != null, error)
    }
}

private fun showManagedConversationDialogOnState(
    accountToken: String,
    members: CommunityPagedPanel<PalUser>,
    dialog: SecondaryDialog,
    memberSummary: JLabel,
    addMembers: JButton,
    controller: DesktopController,
    conversation: PalConversation,
    snapshot: DesktopSnapshot,
) {
    // A snapshot for another account closes the member panel and the window.
    if (snapshot.session?.token != accountToken) {
        members.close()
        dialog.dispose()
    } else {
        // The summary follows the newest member count.
        memberSummary.text = "Участники · " + showManagedConversationDialogCurrentSpace(controller, conversation).memberCount
        // Adding is allowed only with invite rights and while the controller is not busy.
        addMembers.isEnabled =
            canInviteConversationMembers(showManagedConversationDialogCurrentSpace(controller, conversation)) && !snapshot.busy
    }
}

// ── Add Members ──────────────────────────────────────────────────

private fun showAddMembersDialogOnState(
    token: String,
    panel: ConversationMemberPickerPanel,
    dialog: SecondaryDialog,
    snapshot: DesktopSnapshot,
) {
    // Another account's snapshot closes the picker and the window.
    if (snapshot.session?.token != token) {
        panel.close()
        dialog.dispose()
    }
}

// ── Common spaces ────────────────────────────────────────────────

private fun showCommonSpacesDialogOnLoaded(
    dialog: SecondaryDialog,
    summary: JLabel,
    list: JPanel,
    controller: DesktopController,
    onOpened: () -> Unit,
    spaces: PalCommonSpaces?,
    error: String?,
) {
    // Answers for a closed window are dropped.
    if (!dialog.dialog.isDisplayable) return
    // null spaces means the request failed; the summary shows the error in red and the list stays
    // empty.
    if (spaces == null) {
        summary.text = error ?: "Не удалось загрузить общие пространства"
        summary.foreground = PalColors.DANGER
        return
    }
    // A zero total shows a muted notice; otherwise the count in green.
    summary.text = if (spaces.totalCount == 0) "Общих пространств пока нет" else "Найдено: " + spaces.totalCount
    summary.foreground = if (spaces.totalCount == 0) PalColors.MUTED else PalColors.GREEN
    // The list is rebuilt in full: group chats, channels, then the blogger section.
    list.removeAll()
    addCommonConversationSection(list, "Групповые чаты", spaces.chats, controller, dialog, onOpened)
    addCommonConversationSection(list, "Каналы", spaces.channels, controller, dialog, onOpened)
    list.add(label("Сквад", 14, PalColors.DEEP_BLUE, true))
    list.add(vGap(7))
    // Bloggers without shared subscriptions show a placeholder line.
    if (spaces.bloggers.isEmpty()) {
        list.add(label("Общих подписок на блогеров нет", 11, PalColors.MUTED))
    } else {
        spaces.bloggers.forEach { blogger ->
            list.add(profileSubscriptionRow(controller, blogger) {
                // Opens the blog by handle, then closes the dialog and tells the caller.
                controller.openBlogLink(blogger.handle)
                dialog.dispose()
                onOpened()
            })
        }
    }
    list.revalidate()
    list.repaint()
}

// ── Move message ─────────────────────────────────────────────────

private fun showMoveDialogRebuild(
    search: JTextField,
    list: JPanel,
    targets: List<PalConversation>,
    dialog: SecondaryDialog,
    controller: DesktopController,
    message: PalMessage,
    onChanged: () -> Unit,
) {
    // Trimmed query; blank lists every target.
    val query = search.text.trim()
    list.removeAll()
    // Titles are matched as substrings, ignoring case.
    targets.filter { query.isBlank() || it.title.contains(query, ignoreCase = true) }.forEach { target ->
        list.add(
            ConversationButton {
                // Moving is confirmed with the target's title in the question.
                if (confirmAction(
                        dialog.dialog,
                        "Переместить сообщение?",
                        "Оно исчезнет из текущего диалога и появится в «" + target.title + "».",
                    )
                ) {
                    // The window closes right after the request is made; onChanged is passed to
                    // moveMessage.
                    controller.moveMessage(message, target, onChanged)
                    dialog.dispose()
                }
            }.apply {
                layout = BorderLayout(10, 0)
                maximumSize = Dimension(Int.MAX_VALUE, 62)
                add(JLabel(conversationAvatarIcon(controller, target, 42)), BorderLayout.WEST)
                add(rawLabel(target.title, 13, PalColors.INK, true), BorderLayout.CENTER)
                add(JLabel(LineIcon(Glyph.FORWARD, PalColors.BLUE, 18)), BorderLayout.EAST)
            },
        )
    }
    // When no target matches, a notice replaces the empty list.
    if (list.componentCount == 0) {
        list.add(label("Подходящие чаты не найдены", 12, PalColors.MUTED))
    }
    list.revalidate()
    list.repaint()
}

// ── Message search ───────────────────────────────────────────────

// Newest messages first; matches text, sender, poll question and options, and attachment names.
private fun showMessageSearchDialogLocalMatches(messages: List<PalMessage>, query: String): List<PalMessage> =
    if (query.isBlank()) {
        // A blank query finds nothing rather than every message.
        emptyList()
    } else {
        // asReversed walks the list from its end as a view, with no copy.
        messages.asReversed().filter { message ->
            message.text.contains(query, ignoreCase = true) ||
                message.sender.displayName.contains(query, ignoreCase = true) ||
                (message.poll?.question ?: "").contains(query, ignoreCase = true) ||
                (message.poll?.options ?: emptyList()).any { it.text.contains(query, ignoreCase = true) } ||
                message.attachments.any { it.name.contains(query, ignoreCase = true) }
        }
    }

/**
 * Searches one conversation in two ways: the messages already loaded are filtered at once on every
 * keystroke, and the server is searched 420 ms after typing stops or at once on Enter. Both result
 * sets are merged by id and sorted by sequence, newest first.
 */
fun showMessageSearchDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    messages: List<PalMessage>,
    onSelect: (PalMessage) -> Unit,
) {
    // The third argument turns off the scroll wrapper; results get their own scroll pane.
    val dialog = secondaryDialog(parent, "Поиск сообщений", 620, 540, false)
    // Each server search takes the next number; an answer is used only while its number is still
    // the latest.
    var requestGeneration = 0L
    // Server hits as id and sequence pairs, since they may not be among the loaded messages.
    var remoteIds: List<Pair<String, Long>> = emptyList()
    var remoteHasMore = false
    var remoteError: String? = null
    // True from sending a server search until its answer arrives.
    var remoteLoading = false

    // The local scan is capped at 500 matches, newest first.
    fun localMatches(query: String): List<PalMessage> = showMessageSearchDialogLocalMatches(messages, query).take(500)

    val search = JTextField().apply {
        preferredSize = Dimension(520, 44)
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(PalColors.LINE),
            BorderFactory.createEmptyBorder(0, 12, 0, 12),
        )
    }
    // Shows the hint, the search state, an error, or the number of results.
    val counter = rawLabel("Введите запрос", 11, PalColors.MUTED)
    val results = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    fun rebuild() {
        // Rebuilds from the field text and the current server state without sending a request.
        val query = search.text.trim()
        val local = localMatches(query)
        // Loaded messages by id, so rows can tell a local match from a server-only hit.
        val localById = local.associateBy { it.id }
        // Server hits first, then local matches not already listed, newest first.
        val combined = buildList<Pair<String, Long>> {
            // Server hits come first, then local matches whose id is not in yet, then everything
            // is sorted by sequence. E.g. server hits (a,9),(b,4) and local a and c with sequence
            // 7 give a, c, b.
            remoteIds.forEach { remote -> if (none { it.first == remote.first }) add(remote) }
            local.forEach { message -> if (none { it.first == message.id }) add(message.id to message.sequence) }
        }.sortedByDescending { it.second }
        // The first match wins: a blank query shows the hint, a running search shows the loading
        // text, and an error shows only when nothing was found.
        counter.text = when {
            query.isBlank() -> "Введите запрос"
            remoteLoading -> "Ищем по всей серверной истории…"
            remoteError != null && combined.isEmpty() -> remoteError!!
            combined.isEmpty() -> "Совпадений нет"
            remoteHasMore -> "Найдено: ${combined.size} · есть ещё результаты"
            else -> "Найдено: ${combined.size}"
        }
        // Red only when the error is the whole answer.
        counter.foreground = if (remoteError != null && combined.isEmpty()) PalColors.DANGER else PalColors.MUTED
        results.removeAll()
        // Each row is one id and its sequence.
        combined.forEach { (id, sequence) ->
            val message = localById[id]
            results.add(
                ConversationButton {
                    dialog.dispose()
                    // A loaded message goes to onSelect; a server-only hit is opened through
                    // openHistoryHit with the conversation and message id.
                    if (message != null) {
                        onSelect(message)
                    } else {
                        controller.openHistoryHit(conversation.id, id)
                    }
                }.apply {
                layout = BorderLayout(10, 0)
                maximumSize = Dimension(Int.MAX_VALUE, 68)
                preferredSize = Dimension(480, 68)
                // A loaded message shows its sender's avatar; a server-only hit a search icon.
                add(
                    JLabel(
                        if (message != null) userAvatarIcon(controller, message.sender, 38, false)
                        else LineIcon(Glyph.SEARCH, PalColors.BLUE, 28),
                    ),
                    BorderLayout.WEST,
                )
                val text = JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    add(rawLabel(message?.sender?.displayName ?: conversation.title, 12, PalColors.INK, bold = true))
                    // A blank text falls back to the first attachment's name or a generic word; a
                    // server-only hit names its sequence number; the line is cut to 86 characters.
                    add(
                        rawLabel(
                            (message?.text?.ifBlank { message.attachments.firstOrNull()?.userFacingAttachmentName() ?: "Сообщение" }
                                ?: "Открыть точный контекст сообщения № $sequence").take(86),
                            12,
                            PalColors.MUTED,
                        ),
                    )
                }
                add(text, BorderLayout.CENTER)
                // Local messages show their time, server-only hits their sequence number.
                add(label(message?.let { formatClock(it.createdAt) } ?: "№ $sequence", 10, PalColors.MUTED), BorderLayout.EAST)
            })
        }
        results.revalidate()
        results.repaint()
    }

    // Runs on the debounce timer and on Enter.
    val loadRemote = ActionListener {
        val query = search.text.trim()
        // The new number makes any answer still on the way stale.
        requestGeneration += 1
        val generation = requestGeneration
        // The old server results are cleared before a new search.
        remoteIds = emptyList()
        remoteHasMore = false
        remoteError = null
        // Below two characters no server search runs, and one still running is cancelled.
        if (query.length < 2) {
            remoteLoading = false
            controller.cancelMessageSearch()
            rebuild()
        } else {
            // The loading text shows until the answer arrives.
            remoteLoading = true
            rebuild()
            // The answer is dropped if a newer search started, the field text changed, or the
            // window closed.
            controller.searchMessages(conversation.id, query = query) { value: PalMessageSearchResults?, error: String? ->
            if (generation != requestGeneration) return@searchMessages
            if (search.text.trim() != query || !dialog.dialog.isDisplayable) return@searchMessages
            remoteLoading = false
            remoteError = error
            // A null result counts as no hits.
            remoteIds = (value?.hits ?: emptyList()).map { it.id to it.sequence }
            remoteHasMore = value?.hasMore ?: false
                rebuild()
            }
        }
    }
    // Fires once, 420 ms after the last restart.
    val debounce = Timer(420, loadRemote).apply { isRepeats = false }

    search.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(event: DocumentEvent?) = onChange()
        override fun removeUpdate(event: DocumentEvent?) = onChange()
        override fun changedUpdate(event: DocumentEvent?) = onChange()
        // Every edit clears the server results at once, so the list shows only local matches until
        // the new search answers.
        private fun onChange() {
            remoteIds = emptyList()
            remoteHasMore = false
            remoteError = null
            rebuild()
            debounce.restart()
        }
    })
    // Enter searches at once without waiting for the timer.
    search.addActionListener(loadRemote)
    // First render shows the hint.
    rebuild()

    // The body switches to a BorderLayout: field on top, scrolling results in the middle, counter
    // at the bottom.
    dialog.body.layout = BorderLayout(0, 12)
    dialog.body.add(search, BorderLayout.NORTH)
    dialog.body.add(scroll(results), BorderLayout.CENTER)
    dialog.body.add(counter, BorderLayout.SOUTH)
    dialog.content.add(dialog.body, BorderLayout.CENTER)
    search.requestFocusInWindow()
    dialog.open()
}

/**
 * Updates the switcher from a snapshot and rebuilds the rows when the key changed; returns the key
 * of what is now shown, for the next call to compare with.
 */
private fun showAccountSwitcherDialogRender(
    latest: () -> DesktopSnapshot,
    addButton: JButton,
    error: JLabel,
    renderKey: Any?,
    rows: JPanel,
    controller: DesktopController,
    dialog: SecondaryDialog,
    parent: Component,
    value: DesktopSnapshot,
): Any? {
    // Popup actions read latest(), so they see the newest snapshot rather than the one their row
    // was built from.
    // The add button is shown only while fewer than two accounts are saved.
    addButton.isVisible = value.savedAccounts.size < 2
    // The add button and the error line are updated on every snapshot, even when the rows are not
    // rebuilt.
    addButton.isEnabled = !value.busy
    error.text = value.errorMessage.orEmpty()
    // Rows are rebuilt only when the accounts, the signed-in user or the busy state change.
    val key = listOf(value.savedAccounts, value.session?.user, value.busy)
    // The key is a list of the accounts, the signed-in user and the busy flag; an equal list means
    // the rows already show this state, so nothing is rebuilt.
    if (renderKey == key) return renderKey
    rows.removeAll()
    // The signed-in account is listed first.
    value.savedAccounts.sortedByDescending<SavedDesktopAccount, Boolean> { it.userId == value.session?.user?.id }
        .forEach { account ->
            val current = account.userId == value.session?.user?.id
            // A click switches only to another account and only while the controller is not busy.
            val row = ConversationButton {
                if (!current && !controller.busy) {
                    dialog.dispose()
                    controller.switchAccount(account.userId)
                }
            }.apply {
                holdForMenu = true
                // Rows are disabled while the controller is busy.
                isEnabled = !value.busy
                selectedConversation = current
                layout = BorderLayout(11, 0)
                preferredSize = Dimension(420, 66)
                maximumSize = Dimension(Int.MAX_VALUE, 66)
                // Only the signed-in account has its full user for the real avatar.
                val avatarUser = if (current) value.session?.user else null
                // Other accounts get a generated avatar from their name or handle, keyed by user
                // id.
                val avatar = avatarUser?.let {
                    userAvatarIcon(controller, it, 44)
                } ?: AvatarIcon(account.displayName.ifBlank { account.handle }, dimension = 44, defaultAvatarKey = "account:${account.userId}")
                add(JLabel(avatar), BorderLayout.WEST)
                val text = JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.Y_AXIS)
                    // A blank display name falls back to the handle.
                    add(rawLabel(account.displayName.ifBlank { "@${account.handle}" }, 14, PalColors.INK, bold = true))
                    add(vGap(3))
                    add(rawLabel("@${account.handle.trim().removePrefix("@")}", 11, PalColors.MUTED))
                }
                add(text, BorderLayout.CENTER)
                if (current) add(label("Текущий", 10, PalColors.BLUE, bold = true), BorderLayout.EAST)
                // The busy state is read from latest() when the menu opens, not from the snapshot
                // the row was built from.
                popupActions = {
                    val busy = latest().busy
                    buildList {
                        // The signed-in account has no switch entry, only removal.
                        if (!current) {
                            add(PopupAction("Открыть профиль", Glyph.PERSON, enabled = !busy) {
                                dialog.dispose()
                                controller.switchAccount(account.userId)
                            })
                        }
                        // Removal needs confirmation and clears the error line before the request.
                        add(PopupAction("Удалить с устройства", Glyph.LOGOUT, true, !busy) {
                            if (confirmAction(
                                    dialog.dialog,
                                    "Удалить с устройства?",
                                    "${account.displayName.ifBlank { account.handle }}\nДля повторного входа понадобится авторизация.",
                                )
                            ) {
                                error.text = ""
                                controller.removeSavedAccount(account.userId)
                            }
                        })
                    }
                }
            }
            rows.add(row)
            rows.add(vGap(5))
        }
    rows.revalidate()
    rows.repaint()
    // The key is stored by the caller so the next snapshot can be compared.
    return key
}

// region Add account

private fun showAddDesktopAccountDialogBeginLogin(handle: JTextField, password: JPasswordField, error: JLabel, submit: JButton, controller: DesktopController, dialog: SecondaryDialog) {
    // Leading @ and spaces are dropped: " @alice " becomes "alice".
    val normalizedHandle = handle.text.trim().removePrefix("@")
    // A handle under 3 characters or a password under 8 is refused locally with one message.
    if (normalizedHandle.length < 3 || password.password.size < 8) {
        error.text = "Введите DrabeNor ID и пароль"
        return
    }
    // The button is disabled and shows progress until the login answers.
    submit.isEnabled = false
    submit.text = "Вхожу…"
    error.text = " "
    // The password goes as a String; the callback decides whether the dialog closes.
    controller.login(normalizedHandle, String(password.password)) { success, message ->
        showAddDesktopAccountDialogLoginFinished(dialog, submit, error, password, success, message)
    }
}

private fun showAddDesktopAccountDialogLoginFinished(dialog: SecondaryDialog, submit: JButton, error: JLabel, password: JPasswordField, success: Boolean, message: String?) {
    // Success closes the dialog; failure restores the button, shows the message and selects the
    // password for retyping.
    if (success) {
        dialog.dispose()
    } else {
        submit.isEnabled = true
        submit.text = "Войти и добавить"
        error.text = message ?: "Не удалось добавить аккаунт"
        password.selectAll()
        password.requestFocusInWindow()
    }
}

// endregion

// region Settings dialog

private fun showSettingsDialogPasskeyDeleted(dialog: SecondaryDialog, success: Boolean, error: String?) {
    // Only a failure is reported; success shows up through the passkey list in the next snapshot.
    if (!success) {
        UiDialogs.showMessageDialog(dialog.dialog, error.orEmpty(), "Passkey не удалён", JOptionPane.ERROR_MESSAGE)
    }
}

// Shows the settings pages' content for one destination: only the reports and appearance pages do
// background work, and only while they are the selected page.
private fun showSettingsDialog_selectSettings(
    reports: LazyReportsSettingsPage,
    appearance: DesktopAppearancePanel,
    pageLayout: CardLayout,
    pageCards: JPanel,
    navigationButtons: Map<SettingsDestination, JButton>,
    destination: SettingsDestination,
) {
    // Only the page being shown is active; the other is switched off.
    reports.setPageActive(destination.key == "reports")
    appearance.setPageActive(destination.key == "appearance")
    // Brings the destination's card to the front by its key.
    pageLayout.show(pageCards, destination.key)
    // The selected button gets a filled blue background, deep-blue bold text; all others go back
    // to the plain style.
    for ((candidate, button) in navigationButtons) {
        val selected = candidate == destination
        button.isContentAreaFilled = selected
        button.background = if (selected) PalColors.SURFACE_BLUE else PalColors.BACKGROUND
        button.foreground = if (selected) PalColors.DEEP_BLUE else PalColors.INK
        button.font = palFont(13, selected)
    }
    pageCards.revalidate()
    pageCards.repaint()
}

// Rebuilds the passkey section: a loading line, an unavailability notice, or the create action
// followed by one row per saved passkey with its removal action.
private fun showSettingsDialog_renderPasskeys(
    target: JPanel,
    controller: DesktopController,
    dialog: SecondaryDialog,
    available: Boolean,
    loading: Boolean,
    passkeys: List<PalPasskey>,
) {
    // Cleared first so each snapshot replaces the section.
    target.removeAll()
    // Loading wins over everything else; then an unavailable notice; otherwise the create row and
    // the list.
    if (loading) {
        target.add(label("Проверяю passkey Windows…", 12, PalColors.MUTED))
    } else if (!available) {
        target.add(wrapText("Passkey пока недоступен: требуется поддержка сервера и актуальный Windows Hello.", 11, PalColors.MUTED, 3))
    } else {
        // Creating a passkey is handed to the controller with the settings window as owner.
        target.add(actionRow("Создать passkey Windows", Glyph.LOCK) { controller.createPasskey(dialog.dialog) })
        // An empty list adds a line saying nothing is saved yet.
        if (passkeys.isEmpty()) {
            target.add(vGap(6))
            target.add(label("Сохранённых passkey пока нет", 11, PalColors.MUTED))
        }
        for (passkey in passkeys) {
            target.add(vGap(6))
            val row = JPanel(BorderLayout(10, 0)).apply {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
                maximumSize = Dimension(Int.MAX_VALUE, 54)
                border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 14), BorderFactory.createEmptyBorder(7, 11, 7, 7))
            }
            val text = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
            // A blank name shows a generic label.
            text.add(rawLabel(passkey.name.ifBlank { "Passkey" }, 12, PalColors.INK, true))
            // Timestamps show their first 16 characters with T replaced by a space, so date and
            // minutes remain and seconds and zone are dropped.
            val lastUsed = passkey.lastUsedAt?.let { " · использован " + it.take(16).replace('T', ' ') } ?: ""
            text.add(label("Создан " + passkey.createdAt.take(16).replace('T', ' ') + lastUsed, 10, PalColors.MUTED))
            row.add(text, BorderLayout.CENTER)
            // Removal asks for the current password in a warning dialog first.
            row.add(flatButton("Удалить") {
                val password = JPasswordField().apply { preferredSize = Dimension(300, 40) }
                val body = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
                body.add(label("Введите текущий пароль", 12, PalColors.INK, true))
                body.add(vGap(7))
                body.add(password)
                val choice = UiDialogs.showConfirmDialog(dialog.dialog, body, "Удалить passkey", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)
                // Only OK sends the request; the answer is handled only while the settings window
                // is open.
                if (choice == JOptionPane.OK_OPTION) {
                    // Revoking requires the current password together with the passkey id.
                    controller.revokePasskey(passkey.id, String(password.password)) { success, error ->
                        if (dialog.dialog.isDisplayable) showSettingsDialogPasskeyDeleted(dialog, success, error)
                    }
                }
            }.also { it.foreground = PalColors.DANGER }, BorderLayout.EAST)
            target.add(row)
        }
    }
    target.revalidate()
    target.repaint()
}

// Child notification toggles are only disabled while the master switch is off; their stored values
// are kept and still saved.
private fun showSettingsDialog_updateNotificationControls(children: List<JComponent>, master: JCheckBox) {
    // Every detailed toggle follows the master switch's state.
    children.forEach { it.isEnabled = master.isSelected }
}

// endregion

private fun createPalParaSettingsPageTextField(value: String, hint: String = ""): JTextField {
    // Full-width field with rounded FlatLaf styling.
    return JTextField(value).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 42)
        font = palFont(13)
        putClientProperty("FlatLaf.style", "arc: 19; margin: 6,11,6,11")
        // The placeholder is set only when a hint is given.
        if (hint.isNotBlank()) putClientProperty("JTextField.placeholderText", hint)
    }
}

private fun createPalParaSettingsPageTextArea(value: String, rows: Int, height: Int): JTextArea {
    // 30 columns and the given rows, wrapping at word boundaries.
    return JTextArea(value, rows, 30).apply {
        alignmentX = Component.LEFT_ALIGNMENT
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 16),
            BorderFactory.createEmptyBorder(9, 11, 9, 11)
        )
        // The height cap keeps BoxLayout from stretching the area.
        maximumSize = Dimension(Int.MAX_VALUE, height)
    }
}

private fun createPalParaSettingsPageFieldGroup(title: String, component: JComponent, hint: String = ""): JPanel {
    return JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        add(label(title, 11, PalColors.MUTED, bold = true).apply { alignmentX = Component.LEFT_ALIGNMENT })
        add(vGap(5))
        // Aligned left, like the title and hint.
        component.alignmentX = Component.LEFT_ALIGNMENT
        add(component)
        // The hint line appears only when one is given.
        if (hint.isNotBlank()) {
            add(vGap(4))
            add(wrapText(hint, 10, PalColors.MUTED, 2).apply { alignmentX = Component.LEFT_ALIGNMENT })
        }
    }
}

private fun createPalParaSettingsPageRefreshGenderIcon(
    genderIcon: JLabel,
    genderKeys: Array<String>,
    gender: JComboBox<String>
) {
    // Reads the key for the selected index and picks the matching picture.
    genderIcon.icon = when (genderKeys[gender.selectedIndex]) {
        "male" -> ResourceImageIcon("palpara_gender_male.png", 40)
        "female" -> ResourceImageIcon("palpara_gender_female.png", 40)
        else -> ResourceImageIcon("palpara_status.png", 40)
    }
}

private fun createPalParaSettingsPageRefreshPublicationState(
    enabled: JCheckBox,
    publicationState: JLabel,
    consent: JCheckBox,
    initialDating: PalDatingProfile,
    save: JButton
) {
    // The state follows the publication switch only, not the saved value.
    val publishing = enabled.isSelected
    publicationState.text = if (publishing) {
        "Анкета будет доступна пользователям ПалПары после сохранения"
    } else {
        "Анкета скрыта; заполненный черновик останется в профиле"
    }
    publicationState.foreground = if (publishing) PalColors.GREEN else PalColors.MUTED
    // Consent can be ticked only while publication is on.
    consent.isEnabled = publishing
    // Turning publication off clears consent only when the profile was not published before; for a
    // published profile the tick stays.
    if (!publishing && !initialDating.enabled) consent.isSelected = false
    // The save button is created after this helper is wired up, so callers run this only once it
    // is assigned.
    save.text = if (publishing) "Сохранить и опубликовать" else "Сохранить и отключить"
}

private fun renderDeviceSessionsResult(
    controller: DesktopController,
    panel: JPanel,
    success: Boolean,
    message: String?
) {
    // Success reloads the device list; failure shows the message.
    if (success) {
        controller.loadDeviceSessions { updated, loadError ->
            renderDeviceSessions(panel, controller, updated, loadError)
        }
    } else {
        UiDialogs.showMessageDialog(panel, message.orEmpty(), "Сеанс не завершён", JOptionPane.ERROR_MESSAGE)
    }
}

private fun accountSecuritySetupChallenge(
    passwordField: JPasswordField,
    parent: Component,
    controller: DesktopController,
    onDone: () -> Unit,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    // Wipe the copied password characters
    passwordField.password.fill('\u0000')
    // A null challenge means setup could not start; otherwise the code and PIN dialog opens and
    // its answer confirms the setup.
    if (challenge == null) {
        UiDialogs.showMessageDialog(parent, error.orEmpty(), "Защита не настроена", JOptionPane.ERROR_MESSAGE)
    } else showSecurityConfirmation(parent, challenge) { code, pin ->
        controller.confirmAccountSecuritySetup(challenge.id, code, pin) { success, message ->
            if (success) onDone()
            else UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
        }
    }
}

private fun disableAccountSecurityComplete(
    controller: DesktopController,
    currentPassword: String,
    onDone: () -> Unit,
    parent: Component,
    securityToken: String
) {
    // The empty token is used when no confirmation was required.
    controller.disableAccountSecurity(currentPassword, securityToken) { success, message ->
        if (success) onDone()
        else UiDialogs.showMessageDialog(parent, message.orEmpty(), "Защита не отключена", JOptionPane.ERROR_MESSAGE)
    }
}

private fun disableAccountSecurityCallback(
    parent: Component,
    controller: DesktopController,
    currentPassword: String,
    onDone: () -> Unit,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    // Three cases: no challenge means failure, a challenge that is not required completes at once
    // with an empty token, and a required one asks for code and PIN first.
    if (challenge == null) {
        UiDialogs.showMessageDialog(parent, error.orEmpty(), "Защита не отключена", JOptionPane.ERROR_MESSAGE)
    } else if (!challenge.required) {
        // No confirmation needed: complete with an empty token.
        disableAccountSecurityComplete(controller, currentPassword, onDone, parent, "")
    } else showSecurityConfirmation(parent, challenge) { code, pin ->
        controller.confirmProtectedAction(challenge.id, code, pin) { securityToken, message ->
            if (securityToken == null) {
                UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
            } else disableAccountSecurityComplete(controller, currentPassword, onDone, parent, securityToken)
        }
    }
}

private fun revokeOtherSessionsComplete(
    controller: DesktopController,
    currentPassword: String,
    parent: JPanel,
    securityToken: String
) {
    // On success the device list is loaded and rendered again.
    controller.revokeOtherDeviceSessions(currentPassword, securityToken) { success, message ->
        if (success) {
            controller.loadDeviceSessions { updatedSessions, loadError ->
                renderDeviceSessions(parent, controller, updatedSessions, loadError)
            }
        } else {
            UiDialogs.showMessageDialog(parent, message.orEmpty(), "Сеансы не завершены", JOptionPane.ERROR_MESSAGE)
        }
    }
}

private fun revokeOtherSessionsCallback(
    parent: JPanel,
    controller: DesktopController,
    currentPassword: String,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    // The same three cases as for disabling protection.
    if (challenge == null) {
        UiDialogs.showMessageDialog(
            parent,
            error.orEmpty(),
            "Сеансы не завершены",
            JOptionPane.ERROR_MESSAGE
        )
    } else if (!challenge.required) {
        // No confirmation needed: the empty token goes with the request.
        revokeOtherSessionsComplete(controller, currentPassword, parent, "")
    } else showSecurityConfirmation(parent, challenge) { code, pin ->
        controller.confirmProtectedAction(challenge.id, code, pin) { securityToken, message ->
            if (securityToken == null) {
                UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
            } else revokeOtherSessionsComplete(controller, currentPassword, parent, securityToken)
        }
    }
}

private fun changePasswordComplete(
    controller: DesktopController,
    currentValue: String,
    nextValue: String,
    parent: Component,
    securityToken: String
) {
    // Success says the other sessions were ended as well; failure shows the server's message.
    controller.changePassword(currentValue, nextValue, securityToken) { success, message ->
        val result = if (success) "Пароль изменён. Остальные сеансы завершены." else message.orEmpty()
        UiDialogs.showMessageDialog(
            parent,
            result,
            if (success) "Готово" else "Пароль не изменён",
            if (success) JOptionPane.INFORMATION_MESSAGE else JOptionPane.ERROR_MESSAGE
        )
    }
}

private fun changePasswordTokenCallback(
    parent: Component,
    controller: DesktopController,
    currentValue: String,
    nextValue: String,
    token: String?,
    message: String?
) {
    // A missing token means the code or PIN was rejected.
    if (token == null) {
        UiDialogs.showMessageDialog(parent, message.orEmpty(), "Код не подтверждён", JOptionPane.ERROR_MESSAGE)
    } else {
        changePasswordComplete(controller, currentValue, nextValue, parent, token)
    }
}

// Password change: sends the confirmation code and PIN for the pending security challenge.
private fun confirmPasswordChangeChallenge(
    controller: DesktopController,
    challenge: PalAccountSecurityChallenge,
    parent: Component,
    currentValue: String,
    nextValue: String,
    code: String,
    pin: String
) {
    // A confirmed challenge yields a token for the password change.
    controller.confirmProtectedAction(challenge.id, code, pin) { token: String?, message: String? ->
        changePasswordTokenCallback(parent, controller, currentValue, nextValue, token, message)
    }
}

// Password change: either completes right away or asks for a security confirmation first.
private fun handlePasswordChangeChallenge(
    parent: Component,
    controller: DesktopController,
    currentValue: String,
    nextValue: String,
    challenge: PalAccountSecurityChallenge?,
    error: String?
) {
    // No challenge means the action could not start.
    if (challenge == null) {
        UiDialogs.showMessageDialog(parent, error ?: "", "Пароль не изменён", JOptionPane.ERROR_MESSAGE)
        return
    }
    // A challenge that is not required completes at once with an empty token.
    if (!challenge.required) {
        changePasswordComplete(controller, currentValue, nextValue, parent, "")
    } else {
        // Otherwise the code and PIN are asked for and sent to confirm the challenge.
        showSecurityConfirmation(parent, challenge) { code, pin ->
            confirmPasswordChangeChallenge(controller, challenge, parent, currentValue, nextValue, code, pin)
        }
    }
}

private fun updateDialogOwner(window: Window): Window? = window.owner

/** What the update dialog's steps share: the offered update, the installer, the worker and the primary button. */
private class WindowsUpdateDialogState {
    /**
     * Set by a check that found an update; cleared when a new check starts.
     */
    var available: WindowsUpdateInfo? = null
    /**
     * Set once a download finishes; makes the primary button launch the installer.
     */
    var installer: File? = null
    /**
     * The last started check or download, cancelled when the window closes.
     */
    var worker: SwingWorker<*, *>? = null
    /**
     * Assigned while the window is built, before the first check starts.
     */
    lateinit var primary: JButton
}

/**
 * Shows the message and disables the primary button while work runs.
 */
private fun setUpdateWorking(status: JTextArea, state: WindowsUpdateDialogState, message: String) {
    status.text = message
    state.primary.isEnabled = false
}

/**
 * Shows a check result and sets the primary button: download for an available update, check again
 * when current, retry after an error.
 */
private fun showUpdateCheckResult(
    state: WindowsUpdateDialogState,
    status: JTextArea,
    details: JTextArea,
    result: WindowsUpdateCheckResult
) {
    when (result) {
        is WindowsUpdateCheckResult.Available -> {
            state.available = result.info
            // A mandatory update is worded as required; others as available.
            status.text = if (result.info.mandatory) {
                "Необходимо обновить ПалКонт до версии ${result.info.versionName}."
            } else {
                "Доступна новая версия ПалКонт ${result.info.versionName}."
            }
            val releaseNotes = result.info.releaseNotes
            // Release notes are added after a blank line only when they are not blank.
            val notes = releaseNotes.takeIf { it.isNotBlank() }?.let { "\n\n$it" } ?: ""
            details.text = "Размер: ${formatFileSize(result.info.size)}$notes"
            state.primary.text = "Скачать обновление"
            state.primary.isEnabled = true
        }
        is WindowsUpdateCheckResult.Current -> {
            status.text = "У вас последняя версия ПалКонт ${result.versionName}."
            details.text = "Обновление пока не требуется."
            state.primary.text = "Проверить снова"
            state.primary.isEnabled = true
        }
        is WindowsUpdateCheckResult.Error -> {
            status.text = result.message
            details.text = "Можно повторить проверку. Текущая версия приложения продолжит работать."
            state.primary.text = "Повторить"
            state.primary.isEnabled = true
        }
    }
}

private fun beginUpdateCheck(
    state: WindowsUpdateDialogState,
    progress: JProgressBar,
    details: JTextArea,
    status: JTextArea,
    client: WindowsUpdateClient,
    dialog: SecondaryDialog
) {
    // A new check forgets both the offered update and any downloaded installer.
    state.available = null
    state.installer = null
    progress.isVisible = false
    state.primary.text = "Проверяю…"
    setUpdateWorking(status, state, "Проверяю обновления…")
    details.text = "Это может занять несколько секунд."
    // The check runs off the event thread; done() runs back on it.
    state.worker = object : SwingWorker<WindowsUpdateCheckResult, Unit>() {
        override fun doInBackground(): WindowsUpdateCheckResult = client.check()

        override fun done() {
            // Ignore results once the worker was cancelled or the dialog is gone.
            if (isCancelled || !dialog.dialog.isDisplayable) return
            // get() wraps failures, so the cause's message is preferred, then the wrapper's, then
            // a fixed text.
            val result = runCatching { get() }.getOrElse {
                WindowsUpdateCheckResult.Error(it.cause?.message ?: it.message ?: "Не удалось проверить обновление")
            }
            showUpdateCheckResult(state, status, details, result)
        }
    }.also { it.execute() }
}

private fun beginUpdateDownload(
    progress: JProgressBar,
    state: WindowsUpdateDialogState,
    status: JTextArea,
    client: WindowsUpdateClient,
    dialog: SecondaryDialog,
    details: JTextArea,
    info: WindowsUpdateInfo
) {
    progress.isVisible = true
    // Without a known size the bar starts as indeterminate.
    progress.isIndeterminate = info.size <= 0L
    progress.value = 0
    progress.string = "Подготовка загрузки…"
    state.primary.text = "Загрузка…"
    setUpdateWorking(status, state, "Загружаю ПалКонт ${info.versionName}…")
    state.worker = object : SwingWorker<File, Unit>() {
        // Progress comes from the download thread and is posted to the event thread; updates for a
        // closed window are dropped.
        override fun doInBackground(): File = client.download(info) { value: WindowsUpdateProgress ->
            SwingUtilities.invokeLater {
                if (!dialog.dialog.isDisplayable) return@invokeLater
                if (value.totalBytes > 0L) {
                    progress.isIndeterminate = false
                    progress.maximum = 1000
                    // Scaled to 0..1000 with the downloaded count capped at the total: 5 MB of 20
                    // MB gives 250.
                    progress.value = (value.downloadedBytes.coerceAtMost(value.totalBytes) * 1000 / value.totalBytes).toInt()
                    progress.string = "${formatFileSize(value.downloadedBytes)} из ${formatFileSize(value.totalBytes)}"
                } else {
                    // Without a total only the downloaded size is shown.
                    progress.string = formatFileSize(value.downloadedBytes)
                }
            }
        }.getOrThrow()

        override fun done() {
            // Ignore results once the worker was cancelled or the dialog is gone.
            if (isCancelled || !dialog.dialog.isDisplayable) return
            // Success stores the file so the primary button becomes install.
            runCatching { get() }
                .onSuccess { file ->
                    state.installer = file
                    progress.isIndeterminate = false
                    // A maximum and value of 1 fill the bar.
                    progress.maximum = 1
                    progress.value = 1
                    progress.string = "Готово к установке"
                    status.text = "ПалКонт ${info.versionName} готов к установке."
                    details.text = "Для установки ПалКонт закроется. Ваши профили и сохранённые данные останутся на компьютере."
                    state.primary.text = "Установить"
                    state.primary.isEnabled = true
                }
                .onFailure { error ->
                    status.text = error.cause?.message ?: error.message ?: "Не удалось загрузить обновление"
                    // Failure shows the cause's message and offers retry through the primary
                    // button.
                    details.text = "Загрузка продолжится после повторной попытки."
                    state.primary.text = "Повторить"
                    state.primary.isEnabled = true
                }
        }
    }.also { it.execute() }
}

/**
 * One settings page: key names its card and navigation entry, group is the heading it is listed
 * under, content is the page panel.
 */
private data class SettingsDestination(
    val key: String,
    val title: String,
    val subtitle: String,
    val glyph: Glyph,
    val group: String,
    val content: JPanel,
)
