/*
 * Builds and wires the context menu for a chat message. messagePopupActions turns the model's list
 * of allowed MessageAction values into titled PopupAction entries bound to controller calls,
 * dialogs or caller callbacks. createMessagePopup lays those entries out under a header with a
 * quick-reaction row and adds arrow, Enter and Escape handling. installMessagePopupHandler
 * attaches mouse and keyboard triggers to a component and its non-button descendants. It builds a
 * fresh popup on each trigger and closes it when the caret moves, the text changes or the
 * component stops showing. Entry actions are guarded twice: by the session token captured when the
 * entries were built, and by isCurrent when a handler installed them.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.HierarchyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import javax.swing.text.JTextComponent
import drabenor.windows.model.MessageAction
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalReactionPolicy
import drabenor.windows.model.canBlockMessageAuthor
import drabenor.windows.model.canSelectMessage
import drabenor.windows.model.messageContextActions
import drabenor.windows.model.userFacingSaveName
import drabenor.windows.state.DesktopController

/**
 * Returns the entries in the order the model allows them. Titles, such as pin state, selection
 * state or attachment count, are fixed from the message as it was at build time, not re-read on
 * click.
 */
internal fun messagePopupActions(
    parent: Component,
    controller: DesktopController,
    message: PalMessage,
    conversation: PalConversation,
    conversations: List<PalConversation>,
    selected: Boolean = false,
    inThread: Boolean = false,
    readOnly: Boolean = false,
    selectedText: String = "",
    onSelect: (() -> Unit)? = null,
    onReply: (String) -> Unit,
    onSupplement: () -> Unit,
    onDiscussion: () -> Unit,
    onAllReactions: () -> Unit,
    onChanged: () -> Unit = {},
    selectionOnly: Boolean = false
): List<PopupAction> {
    // Captured once here: a click runs only if the session token is still equal to it. After the
    // session changes, old menus do nothing. A menu built with no session runs only while the
    // lookup still yields null.
    val token = controller.session?.token
    fun item(title: String, glyph: Glyph, destructive: Boolean = false, run: () -> Unit) =
        PopupAction(title, glyph, destructive) { if (controller.session?.token == token) run() }
    val cleanSelected = selectedText.trim()
    // A fragment exists only when the trimmed selection is non-empty and occurs literally in the
    // message text. For example, "  hello " in "say hello" gives "hello", while a selection taken
    // from other text gives null.
    val fragment = cleanSelected.takeIf { it.isNotEmpty() && message.text.contains(it) }
    // A selection-only menu has nothing to offer without a valid fragment.
    if (selectionOnly && fragment == null) return emptyList()
    // Shared by quoted reply, quote-share and copy, so a valid selection narrows all three to the
    // fragment.
    val quoteText = fragment ?: message.text
    // The presence of onSelect tells the model whether selection can be offered at all.
    val allowed = messageContextActions(message, conversation, readOnly, inThread, onSelect != null)
    // Selection-only mode keeps just the two quote actions, in this fixed order, and only those
    // the model permits. Otherwise the model's order is kept as is.
    return (if (selectionOnly) listOf(MessageAction.REPLY_WITH_QUOTE, MessageAction.QUOTE_SHARE)
        .filter { it in allowed } else allowed).map { action ->
    when (action) {
        MessageAction.RETRY_LOCAL -> item("Повторить отправку", Glyph.REFRESH) {
            // Outbox actions need a local client id. Without one the click is a no-op.
            message.localClientId?.let(controller::retryOutboxMessage)
        }
        MessageAction.DISCARD_LOCAL -> item("Удалить из очереди", Glyph.DELETE, destructive = true) {
            if (confirmAction(parent,
                    "Удалить сообщение из очереди?",
                    "Зашифрованная копия вложений также будет удалена."
                )
            ) message.localClientId?.let(controller::discardOutboxMessage)
        }
        MessageAction.SELECT -> item(if (selected) "Снять выбор" else "Выбрать сообщение", Glyph.CHECK_CIRCLE) {
            onSelect?.invoke()
        }
        MessageAction.PIN -> item(if (message.pinned) "Открепить" else "Закрепить", Glyph.BOOKMARK) {
            // Toggles to the opposite of the pin state seen when the menu was built.
            controller.setMessagePinned(message, !message.pinned, onChanged)
        }
        // An empty string asks for a plain reply, with no quote.
        MessageAction.REPLY -> item("Ответить", Glyph.PAL_MESSAGE) { onReply("") }
        MessageAction.REPLY_WITH_QUOTE -> item("Ответить с цитированием", Glyph.PAL_MESSAGE) { onReply(quoteText) }
        MessageAction.QUOTE_SHARE -> item("Отправить с цитированием", Glyph.LINK) {
            showQuoteShareDialog(parent, controller, conversation, message, quoteText, conversations)
        }
        MessageAction.SUPPLEMENT -> item("Дополнить ниже", Glyph.PLUS, run = onSupplement)
        // The title depends on the chat kind. Channels show a comment count when it is above zero,
        // for example "Комментарии · 3", and a plain comment prompt otherwise. Elsewhere, the
        // sender's own message with no thread summary offers to start a thread, and anything else
        // offers a reply in the discussion.
        MessageAction.DISCUSSION -> item(
            if (conversation.kind == "channel")
                if (message.commentCount > 0) "Комментарии · ${message.commentCount}" else "Комментировать"
            else if (message.mine && message.threadSummary == null) "Добавить ветку комментариев"
            else "Ответить в обсуждении", Glyph.PAL_MESSAGE, run = onDiscussion
        )
        MessageAction.SHARE -> item("Поделиться", Glyph.SHARE) {
            showMessageShareDialog(parent, controller, listOf(message), conversations)
        }
        MessageAction.VIEWERS -> item("Кто просмотрел", Glyph.VISIBILITY) {
            showMessageViewers(parent, controller, message)
        }
        MessageAction.REACTION_USERS -> item("Кто поставил реакции", Glyph.SMILE) {
            // The second part of each entry goes in as the first list and the first part as the
            // second list.
            controller.messageReactionUsers(message) { entries -> showUsersDialog(
                parent, "Кто поставил реакции", entries.map { it.second }, entries.map { it.first }, controller
            ) }
        }
        MessageAction.COPY -> item("Копировать", Glyph.FILE) {
            // Copies the fragment when a valid selection exists, otherwise the whole text.
            copyText(quoteText)
            controller.showNotice("Текст скопирован")
        }
        MessageAction.EDIT -> item("Редактировать", Glyph.EDIT) {
            showMessageEditDialog(parent, controller, message, onChanged)
        }
        MessageAction.MOVE -> item("Переместить", Glyph.FORWARD) {
            showMoveDialog(parent, controller, message, conversations, onChanged)
        }
        MessageAction.CLOSE_POLL -> item("Завершить опрос", Glyph.CHECK_CIRCLE, destructive = true) {
            if (confirmAction(parent,
                    "Завершить опрос?",
                    "После завершения участники больше не смогут голосовать или менять ответ. Итоги сохранятся."
                )
            ) controller.closePoll(message, onChanged)
        }
        MessageAction.REPORT -> item("Пожаловаться", Glyph.GAVEL, destructive = true) {
            // Unlike SENDER_SAFETY, this call passes a trailing true.
            showMessageSenderSafety(parent, controller, conversation, message, true)
        }
        // canBlockMessageAuthor picks both the title and the glyph, so the two always agree.
        MessageAction.SENDER_SAFETY -> item(
            if (canBlockMessageAuthor(conversation, message)) "Заблокировать пользователя" else "Пожаловаться",
            if (canBlockMessageAuthor(conversation, message)) Glyph.BLOCK else Glyph.GAVEL,
            destructive = true
        ) {
            showMessageSenderSafety(parent, controller, conversation, message)
        }
        MessageAction.DELETE -> item("Удалить", Glyph.DELETE, destructive = true) {
            if (confirmAction(
                parent, "Удалить сообщение?", "Сообщение будет удалено из чата для всех участников."
            )) controller.deleteMessage(message, onChanged)
        }
        MessageAction.ALL_REACTIONS -> item("Все реакции", Glyph.SMILE, run = onAllReactions)
        MessageAction.OPEN_SOURCE -> item("Перейти к исходному сообщению", Glyph.EXTERNAL) {
            message.sourceQuote?.let(controller::openQuotedSource)
        }
        // The title counts available attachments at build time. The click filters the list again.
        MessageAction.SAVE_ATTACHMENTS -> item(
            if (message.attachments.count { it.available} == 1) "Сохранить вложение…" else "Сохранить все вложения…",
            Glyph.SAVE
        ) {
            val saveAttachments = message.attachments.filter { it.available}
            // A single file gets a save-as chooser with a suggested name. Any other count goes to
            // a directory chooser. A null result from either chooser, as on cancel, skips saving.
            if (saveAttachments.size == 1) {
                chooseAttachmentSaveTarget(parent, userFacingSaveName(saveAttachments.single()))
                    ?.let { controller.saveAttachment(saveAttachments.single(), it) }
            } else chooseAttachmentDirectory(parent)
                ?.let { controller.saveAttachments(saveAttachments, it) }
        }
    }}
}

/**
 * Builds the popup. Header text and optional reactions go on top, and a scrollable column of
 * action buttons sits below. Every button hides the popup before running its callback, so dialogs
 * open after the menu has closed.
 */
internal fun createMessagePopup(
    message: PalMessage,
    actions: List<PopupAction>,
    maxHeight: Int,
    reactionPolicy: PalReactionPolicy = message.reactionPolicy ?: PalReactionPolicy(),
    onTrend: (() -> Unit)? = null,
    onTrendAmount: (() -> Unit)? = null,
    onReaction: (String) -> Unit
): JPopupMenu {
    val popup = JPopupMenu()
    popup.layout = BorderLayout(0, 3)
    popup.border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 12), BorderFactory.createEmptyBorder(7, 7, 7, 7)
    )
    val buttons = mutableListOf<JButton>()
    // An emoji is kept when the policy permits it or the user already set it, so a reaction that
    // is no longer allowed can still be removed.
    val quickReactions = listOf("👍", "❤️", "🔥", "👏", "😂", "😮", "😢", "🙏")
        .filter { reactionPolicy.permits(it) || message.reactions.any { item -> item.emoji == it && item.mine } }

    val header = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    // Falls back from blank text to the poll question and then to a fixed label. The result is
    // flattened to one line and cut to 42 characters.
    val contextText = message.text.ifBlank { message.poll?.question ?: "Вложение" }
        .replace('\n', ' ').take(42)
    header.add(rawLabel(contextText, 11, PalColors.MUTED).apply { alignmentX = 0f })
    // The reaction row appears only for selectable messages that have something to show in it.
    if (canSelectMessage(message) && (quickReactions.isNotEmpty() || onTrend != null)) {
        header.add(vGap(5))
        header.add(label("Реакция", 11, PalColors.MUTED).apply { alignmentX = 0f })
        val row = JPanel(GridLayout(1, 8, 2, 0)).apply { isOpaque = false; alignmentX = 0f }
        if (onTrend != null) {
            flatButton(icon = trendsIcon(25)) {
                popup.isVisible = false
                onTrend()
            }.apply {
                toolTipText = "В тренд"
                accessibleContext.accessibleName = "В тренд"
                // When onTrendAmount is given, it is attached to the same button through
                // installPaidTrendQuantity, and it also hides the popup first.
                onTrendAmount?.let { installPaidTrendQuantity(this) {
                    popup.isVisible = false
                    it()
                } }
                preferredSize = Dimension(38, 34)
                // buttons collects focus targets in visual order: the trend button, then the
                // reactions, then the actions. moveFocus and Enter rely on that order.
                buttons += this
                row.add(this)
            }
        }
        // Keeps the row at eight cells. Seven emoji plus the trend button, or eight emoji without
        // it.
        quickReactions.take(if (onTrend == null) 8 else 7).forEach { emoji ->
            val mine = message.reactions.any { it.emoji == emoji && it.mine }
            flatButton(icon = EmojiArt.icon(emoji, 23)) {
                popup.isVisible = false
                onReaction(emoji)
            }.apply {
                // Clicking an already-set reaction sends the same emoji. Only the tooltip and the
                // blue border mark it as a removal.
                toolTipText = if (mine) "Убрать реакцию $emoji" else "Реакция $emoji"
                border = if (mine) lineBorder(PalColors.BLUE, 10)
                else BorderFactory.createEmptyBorder(3, 3, 3, 3)
                preferredSize = Dimension(38, 34)
                buttons += this
                row.add(this)
            }
        }
        header.add(row)
    }
    popup.add(header, BorderLayout.NORTH)

    val listPanel = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    actions.forEach { action ->
        JButton(action.title, LineIcon(
            action.glyph, if (action.destructive) PalColors.DANGER else PalColors.INK, 18
        )).apply {
            horizontalAlignment = SwingConstants.LEFT
            font = palFont(13)
            foreground = if (action.destructive) PalColors.DANGER else PalColors.INK
            isContentAreaFilled = false
            border = BorderFactory.createEmptyBorder(6, 9, 6, 9)
            iconTextGap = 10
            preferredSize = Dimension(340, 34)
            // An unbounded maximum width lets BoxLayout stretch every row to the panel width,
            // while the height stays at one 34-pixel row.
            maximumSize = Dimension(Int.MAX_VALUE, 34)
            isEnabled = action.enabled
            addActionListener { popup.isVisible = false; action.action() }
            buttons += this
            listPanel.add(this)
        }
    }
    val scroll = JScrollPane(listPanel).apply {
        border = null; isOpaque = false; viewport.isOpaque = false
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = 34
        // The height is 34 per action, capped by maxHeight minus the header height minus 24, and
        // the cap never drops below 102. Example: 10 actions with maxHeight 300 and an 80-pixel
        // header give min(340, 196) = 196. With maxHeight 150, the cap becomes 102, and 2 actions
        // still take 68.
        preferredSize = Dimension(
            355,
            (34 * actions.size)
                .coerceAtMost((maxHeight - header.preferredSize.height - 24).coerceAtLeast(102))
        )
    }
    popup.add(scroll, BorderLayout.CENTER)
    fun bindKey(stroke: String, action: () -> Unit) {
        // The stroke text serves as the key in both maps. The ancestor-of-focused condition makes
        // the keys work while a child button holds focus.
        popup.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(stroke), stroke)
        popup.actionMap.put(stroke, object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) = action()
        })
    }
    fun moveFocus(delta: Int) {
        val enabled = buttons.filter { it.isEnabled }
        if (enabled.isEmpty()) return
        // When no enabled button has focus, current is -1. DOWN then lands on index 0, and UP
        // lands on floorMod(-2, n), for example index 3 when n is 5. Indices wrap in both
        // directions.
        val current = enabled.indexOfFirst { it.isFocusOwner }
        val next = enabled[Math.floorMod(current + delta, enabled.size)]
        next.requestFocusInWindow()
        // The rectangle is in the button's own coordinates, so the scroll pane scrolls just far
        // enough to show it.
        next.scrollRectToVisible(Rectangle(next.size))
    }
    bindKey("ESCAPE") { popup.isVisible = false }
    bindKey("DOWN") { moveFocus(1) }
    bindKey("UP") { moveFocus(-1) }
    // Enter acts only on the focused button, never on the first one by default.
    bindKey("ENTER") { buttons.firstOrNull { it.isFocusOwner }?.doClick() }
    popup.addPopupMenuListener(object : PopupMenuListener {
        override fun popupMenuWillBecomeVisible(event: PopupMenuEvent) {
            // Focus the first enabled button once the popup is showing.
            SwingUtilities.invokeLater {
                if (popup.isVisible) buttons.firstOrNull { it.isEnabled }?.requestFocusInWindow()
            }
        }
        override fun popupMenuWillBecomeInvisible(event: PopupMenuEvent) = Unit
        override fun popupMenuCanceled(event: PopupMenuEvent) = Unit
    })
    return popup
}

/**
 * Attaches menu handling to component and, when recursive, to every non-button descendant present
 * at this moment. Children added later are not covered. Each call keeps its own open-menu and
 * caret state.
 */
internal fun installMessagePopupHandler(
    component: Component,
    message: PalMessage,
    recursive: Boolean = true,
    onReaction: (String) -> Unit,
    selectionActions: ((String) -> List<PopupAction>)? = null,
    isCurrent: () -> Boolean = { true },
    reactionPolicy: () -> PalReactionPolicy = { message.reactionPolicy ?: PalReactionPolicy() },
    onTrend: (() -> Unit)? = null,
    onTrendAmount: (() -> Unit)? = null,
    actions: () -> List<PopupAction>
) {
    if (component is JTextComponent) installMessageTextCopy(component, message, isCurrent)
    var activeMessageMenu: JPopupMenu? = null
    // A text component fires a caret update on every mouse release, so only a real move closes it.
    var shownCaret: Pair<Int, Int>? = null

    fun dismissMessageMenu() {
        activeMessageMenu?.isVisible = false
        activeMessageMenu = null
    }

    fun show(x: Int, y: Int) {
        // Opening a menu replaces the one already open for this component.
        if (!isCurrent()) return
        dismissMessageMenu()
        // A fragment menu for the current text selection takes priority. The regular menu is built
        // only when that returns null.
        val fragmentMenu = if (component is JTextComponent && selectionActions != null)
            createMessageFragmentMenu(component, message, isCurrent, selectionActions)
        else null
        val popup = fragmentMenu ?: run {
            // The actions are wrapped at click time, so a menu that outlives its message view does
            // nothing.
            val currentActions = actions().map { action ->
                action.copy(action = { if (isCurrent()) action.action() })
            }
            // With no actions nothing is shown, but any menu that was open has already been
            // dismissed.
            if (currentActions.isEmpty()) return
            // Uses the screen height of the component's device, or 760 when it has none, and
            // leaves 90 pixels of margin.
            val maxHeight = component.graphicsConfiguration?.bounds?.height ?: 760
            // The policy is read once per opening, so the reaction row reflects the moment the
            // menu was built.
            val cachedPolicy = reactionPolicy()
            createMessagePopup(
                message,
                currentActions,
                maxHeight - 90,
                cachedPolicy,
                onTrend = onTrend?.let { trend -> { if (isCurrent()) trend() } },
                onTrendAmount = onTrendAmount?.let { trend -> { if (isCurrent()) trend() } }
            ) { reaction ->
                if (isCurrent()) onReaction(reaction)
            }
        }
        activeMessageMenu = popup
        (component as? JTextComponent)?.let { shownCaret = it.caret.dot to it.caret.mark }
        popup.show(component, x, y)
    }

    // Close the open menu when the caret moves, the text changes or the component is hidden.
    if (component is JTextComponent) {
        component.addCaretListener { event ->
            if (shownCaret != event.dot to event.mark) dismissMessageMenu()
        }
        component.document.addDocumentListener(simpleDocumentListener { dismissMessageMenu() })
    }
    // Only a change in showing state that ends with the component hidden closes the menu.
    component.addHierarchyListener { event ->
        if ((event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L &&
            !component.isShowing
        ) dismissMessageMenu()
    }
    val mouse = object : MouseAdapter() {
        private fun maybeShow(event: MouseEvent) {
            // Both press and release are checked because platforms differ in which event reports
            // the popup trigger. Consuming it keeps other listeners from handling the same click.
            if (!event.isPopupTrigger) return
            show(event.x, event.y)
            event.consume()
        }
        override fun mousePressed(event: MouseEvent) = maybeShow(event)
        override fun mouseReleased(event: MouseEvent) = maybeShow(event)
    }
    component.addMouseListener(mouse)
    if (component is JComponent) {
        // The keyboard openers work only while this component itself has focus.
        listOf("shift F10", "CONTEXT_MENU").forEach { stroke ->
            component.getInputMap(JComponent.WHEN_FOCUSED).put(
                KeyStroke.getKeyStroke(stroke), "message-menu"
            )
        }
        component.actionMap.put("message-menu", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                val textComponent = component as? JTextComponent
                // For text components, the menu opens just below the caret's on-screen box. Other
                // components use a fixed 12, 12 offset.
                val point = textComponent?.modelToView2D(textComponent.caretPosition)?.bounds
                show(point?.x ?: 12, point?.let { it.y + it.height } ?: 12)
            }
        })
    }
    // Buttons are skipped so their own clicks and mouse behaviour stay untouched.
    if (recursive && component is Container) component.components.forEach { child ->
        // Buttons keep their own mouse handling.
        if (child !is AbstractButton) installMessagePopupHandler(
            child, message, true, onReaction, selectionActions, isCurrent, reactionPolicy,
            onTrend, onTrendAmount, actions
        )
    }
}
