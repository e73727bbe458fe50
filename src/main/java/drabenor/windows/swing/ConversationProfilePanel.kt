/*
 * Shows the profile of a group or channel conversation and the member lists reached from it.
 * ConversationProfilePanel builds its whole view in render and rebuilds it whenever a controller
 * state update brings a changed copy of the conversation; it shuts itself and its host when the
 * session token changes. Description links are turned into "space-action:<index>" entities by
 * conversationProfileDescriptionEntities, and render's link handler maps them back into
 * descriptionLinks by that index. conversationMemberDialog serves both browsing and picking
 * members. Each host must call close on the panel, or close the dialog, so the listener and
 * coroutines are released.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Insets
import java.util.concurrent.CancellationException
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import drabenor.windows.data.ExternalMessageStep
import drabenor.windows.data.WindowsMessageShare
import drabenor.windows.model.PalConversation
import drabenor.windows.model.drabeNorProfileShareUrl
import drabenor.windows.state.DesktopController
import java.awt.Component
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.KeyStroke
import javax.swing.border.CompoundBorder
import drabenor.windows.model.PalTextEntity
import drabenor.windows.model.PalUser
import drabenor.windows.model.normalizePalPublicHandle

/**
 * Owns a controller subscription and a coroutine scope, so it is AutoCloseable; closeProfile is
 * what the panel calls to ask its host to go away.
 */
internal class ConversationProfilePanel(
    private val controller: DesktopController,
    private var conversation: PalConversation,
    private val closeProfile: () -> Unit,
) : JPanel(BorderLayout()), AutoCloseable {
    /**
     * Token captured once; every later state is compared to it, and a mismatch (including signing
     * out) closes the profile.
     */
    private val account = controller.session?.token
    /**
     * SupervisorJob keeps one failed share launch from cancelling the scope, and Dispatchers.Main
     * runs the coroutine body on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val column = ScrollableColumn()
    /**
     * Set by close; it makes close idempotent, stops late listener callbacks and suppresses
     * share-failure notices after shutdown.
     */
    private var disposed = false
    private var subscription: AutoCloseable? = null

    init {
        column.border = BorderFactory.createEmptyBorder(12, 24, 24, 24)
        background = PalColors.SURFACE
        add(settingsScroll(column))
        // The first render happens before subscribing, so the panel has content even if no state
        // update ever arrives.
        render()
        subscription = controller.addListener { state ->
            if (disposed) return@addListener
            // The session check comes first: closeProfile lets the host dispose its window, then
            // close drops this listener and the scope.
            if (state.session?.token != account) {
                closeProfile()
                close()
                return@addListener
            }
            val updated = state.conversations.find { it.id == conversation.id }
            // Render runs only when equals reports a different copy; if the conversation has
            // vanished from the list, the last copy stays on screen.
            if (updated != null && updated != conversation) {
                conversation = updated
                render()
            }
            repaint()
        }
    }

    /**
     * Clears the column and adds every row again from the current conversation; guests get
     * disabled or hidden controls, and shareLink is built only for public conversations.
     */
    private fun render() {
        column.removeAll()
        val isChannel = conversation.kind == "channel"
        val isGuest = conversation.role == "guest"
        val memberAudience = if (isChannel) "Подписчики" else "Участники"
        val shareLink = if (conversation.accessMode == "public") drabeNorProfileShareUrl(conversation.publicHandle.orEmpty()) else null

        column.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            maximumSize = Dimension(Int.MAX_VALUE, 38)
            add(label(if (isChannel) "Канал" else "Группа", 14, PalColors.MUTED), BorderLayout.WEST)
            val actionButton = flatButton(icon = LineIcon(Glyph.MORE, PalColors.INK, 22)) {}.apply {
                preferredSize = Dimension(40, 36)
                toolTipText = "Действия"
                accessibleContext.accessibleName = "Действия"
                isFocusPainted = true
                // The menu is assembled at click time: guests see only the copy-link entry (or an
                // empty menu when private), others see the shared conversation actions minus the
                // "Информация" entry.
                addActionListener {
                    val menuActions = if (isGuest) {
                        emptyList()
                    } else {
                        conversationPopupActions(this@ConversationProfilePanel, controller, conversation)
                            .filterNot { it.title == "Информация" }
                    }
                    val linkAction = shareLink?.let {
                        PopupAction("Копировать ссылку", Glyph.LINK) {
                            copyText(it)
                            controller.showNotice("Ссылка скопирована")
                        }
                    }
                    // Anchored at y = height, so the popup opens just below the button.
                    showPopupMenu(this, 0, height, listOfNotNull(linkAction) + menuActions)
                }
            }
            add(actionButton, BorderLayout.EAST)
        })
        column.add(vGap(10))

        // The button is disabled without an avatar, and the handler also returns early in that
        // case.
        val avatar = flatButton(icon = conversationAvatarIcon(controller, conversation, 104)) {
            val source = conversation.avatar ?: return@flatButton
            openAttachmentPreview(this@ConversationProfilePanel, controller, source)
        }.apply {
            margin = Insets(0, 0, 0, 0)
            isEnabled = conversation.avatar != null
            toolTipText = "Открыть ПалЛик"
        }
        val details = ScrollableColumn().apply {
            add(ContentBodyText(conversation.title, 24))
            add(vGap(6))
            if (shareLink != null) {
                // Shows exactly one leading @, e.g. " @team " and "team" both become "@team".
                val shownLink = "@" + conversation.publicHandle.orEmpty().trim().removePrefix("@")
                add(flatButton(shownLink) {
                    copyText(shareLink)
                    controller.showNotice("Ссылка скопирована")
                }.apply {
                    foreground = PalColors.BLUE
                    font = palFont(15)
                    margin = Insets(2, 0, 2, 0)
                })
            }
            add(flatButton("$memberAudience: ${formatCount(conversation.memberCount)}") {
                openMembers()
            }.apply {
                font = palFont(14)
                foreground = PalColors.MUTED
                margin = Insets(4, 0, 4, 0)
                isEnabled = !isGuest
            })
        }
        column.add(object : JPanel(BorderLayout(18, 0)) {
            // Lays the details column out at the width left next to the avatar so wrapped text reports its real height.
            override fun getPreferredSize(): Dimension {
                val parentWidth = parent?.width?.takeIf { it > 0 } ?: 600
                val horizontalInsets = parent?.insets?.let { it.left + it.right } ?: 0
                val usableWidth = (parentWidth - horizontalInsets).coerceAtLeast(200)
                details.setSize((usableWidth - avatar.preferredSize.width - 18).coerceAtLeast(78), details.height.coerceAtLeast(1))
                (details.layout as BoxLayout).invalidateLayout(details)
                return Dimension(usableWidth, details.preferredSize.height.coerceAtLeast(104))
            }

            // Pins the maximum height to the preferred one so the column cannot stretch this row
            // vertically.
            override fun getMaximumSize(): Dimension =
                Dimension(Int.MAX_VALUE, preferredSize.height.coerceAtLeast(104))
        }.apply {
            isOpaque = false
            add(avatar, BorderLayout.WEST)
            add(details, BorderLayout.CENTER)
        })

        column.add(vGap(18))
        // QR invites are offered only in private conversations to an owner or admin holding the
        // invite_members permission.
        if (conversation.accessMode == "private" && conversation.role in setOf("owner", "admin") &&
            "invite_members" in conversation.adminPermissions
        ) {
            column.add(flatButton("Пригласить по QR-коду") {
                showConversationInviteDialog(this@ConversationProfilePanel, controller, conversation)
            })
            column.add(vGap(10))
        }
        // Each branch adds exactly four buttons, filling the 1×4 grid.
        column.add(JPanel(GridLayout(1, 4, 8, 0)).apply {
            isOpaque = false
            maximumSize = Dimension(Int.MAX_VALUE, 70)
            preferredSize = Dimension(520, 70)
            if (isChannel) {
                // && binds tighter than ||, so the chat button is enabled by a linked handle
                // alone, or for non-guests by comments or a linked chat id; either path closes the
                // profile afterwards.
                add(profileActionButton("Чат", Glyph.PAL_MESSAGE, !conversation.linkedChatHandle.isNullOrBlank() || !isGuest && (conversation.commentsEnabled || conversation.linkedChatId != null)) {
                    val linkedHandle = conversation.linkedChatHandle
                    if (!linkedHandle.isNullOrBlank()) openPublicProfileLink(this@ConversationProfilePanel, controller, linkedHandle)
                    else controller.openChannelDiscussion(conversation)
                    closeProfile()
                })
            } else {
                // Label and icon show the current mute state, and the handler toggles from the
                // value read at click time.
                add(profileActionButton(
                    if (conversation.muted) "Без звука" else "Звук",
                    if (conversation.muted) Glyph.NOTIFICATIONS_OFF else Glyph.NOTIFICATIONS,
                    !isGuest,
                ) { controller.updateConversationState(conversation, muted = !conversation.muted) })
            }
            // Without a public link the button becomes a disabled lock; the qualified call is
            // needed because the local shareLink value shadows the method.
            add(profileActionButton(if (shareLink != null) "Ссылка" else "Закрыто", if (shareLink != null) Glyph.SHARE else Glyph.LOCK, shareLink != null) {
                shareLink?.let { this@ConversationProfilePanel.shareLink(it) }
            })
            add(profileActionButton(memberAudience, Glyph.PEOPLE, !isGuest) { openMembers() })
            if (isChannel) {
                add(profileActionButton("Предложка", Glyph.EDIT, !isGuest) {
                    showChannelProposalComposer(this@ConversationProfilePanel, controller, conversation)
                })
            } else {
                // Reuses the shared popup actions and runs the last one with a LOGOUT or DELETE
                // glyph; if none exists the click does nothing.
                add(profileActionButton(if (conversation.role == "owner") "Удалить" else "Покинуть", Glyph.LOGOUT, !isGuest) {
                    val menuActions = conversationPopupActions(this@ConversationProfilePanel, controller, conversation)
                    val destructiveAction = menuActions.lastOrNull { it.glyph == Glyph.LOGOUT || it.glyph == Glyph.DELETE }
                    destructiveAction?.action?.invoke()
                })
            }
        })
        column.add(vGap(18))
        if (isGuest) {
            // Guests get a full-width subscribe or join button that opens the public preview,
            // passing closeProfile on.
            column.add(primaryButton(if (isChannel) "Подписаться" else "Вступить в чат") {
                showPublicConversationPreview(this@ConversationProfilePanel, controller, conversation, closeProfile)
            }.apply { maximumSize = Dimension(Int.MAX_VALUE, 42) })
            column.add(vGap(16))
        }
        // A non-numeric suffix becomes index -1, so getOrNull returns null and the click is
        // ignored; "space-action:2" runs descriptionLinks[2]. Guests asking for a proposal only
        // get a notice.
        if (conversation.description.isNotBlank()) {
            // Description links arrive as "space-action:<index>" into descriptionLinks.
            column.add(richTextPane(conversation.description, conversationProfileDescriptionEntities(conversation), true, onLink = { url ->
                val index = url.removePrefix("space-action:").toIntOrNull()
                val spaceLink = conversation.descriptionLinks.getOrNull(index ?: -1) ?: return@richTextPane
                when (spaceLink.action) {
                    "channel_proposal" -> if (isGuest) controller.showNotice("Сначала подпишитесь на канал") else showChannelProposalComposer(this@ConversationProfilePanel, controller, conversation)
                    "open_conversation" -> spaceLink.targetHandle?.let { openPublicProfileLink(this@ConversationProfilePanel, controller, it) }
                }
            }) {})
            column.add(vGap(18))
        }
        // Only members of groups see auto-delete; without manage_auto_delete the row merely
        // repeats the current setting as a notice.
        if (!isChannel && !isGuest) column.add(spaceRow("Автоудаление: ${autoDeleteLabel(conversation.autoDeletePeriod)}", Glyph.DELETE_SWEEP) {
            if ("manage_auto_delete" in conversation.adminPermissions) {
                showAutoDeleteDialog(this@ConversationProfilePanel, controller, conversation)
            } else {
                controller.showNotice("Автоудаление: ${autoDeleteLabel(conversation.autoDeletePeriod)}")
            }
        })
        // The proposal queue row needs a channel member who can post; the count comes from
        // pendingProposalCount.
        if (isChannel && !isGuest && conversation.canPost) column.add(spaceRow("Предложенные посты · ${conversation.pendingProposalCount}", Glyph.INBOX) {
            showChannelProposalQueue(this@ConversationProfilePanel, controller, conversation)
        })
        if (!isGuest) {
            column.add(spaceRow("$memberAudience · ${formatCount(conversation.memberCount)}", Glyph.PEOPLE) { openMembers() })
            // At most four members are previewed here; the full list opens through openMembers.
            conversation.members.take(4).forEach { member ->
                column.add(spaceMemberRow(controller, member, isChannel) {
                    showUserProfileDialog(this@ConversationProfilePanel, controller, member)
                })
            }
        }
        // Swing does not relayout after removeAll and add on its own, so both calls are needed for
        // the rebuilt rows to appear.
        column.revalidate()
        column.repaint()
    }

    private fun openMembers() {
        showConversationMembersDialog(this, controller, conversation)
    }

    private fun shareLink(link: String) {
        // Without an enclosing window there is nothing to anchor the share window to, so the call
        // quietly does nothing.
        val sourceWindow = SwingUtilities.getWindowAncestor(this) ?: return
        scope.launch {
            try {
                val shareAdapter = WindowsMessageShare()
                val companyName = conversation.title
                val step = ExternalMessageStep(
                    text = "$companyName в ПалКонт\n$link",
                    html = "",
                    files = emptyList(),
                    progress = companyName,
                )
                // The text carries the conversation title followed by the link on its own line.
                shareAdapter.open(sourceWindow, step) {}
            } catch (error: Throwable) {
                // Cancellation from close and any error after disposal stay silent; other failures
                // show a notice.
                if (!disposed && error !is CancellationException) controller.showNotice("Не удалось открыть окно «Поделиться»")
            }
        }
    }

    /**
     * Releases the state listener and cancels pending share work; calling it again returns at
     * once.
     */
    override fun close() {
        if (disposed) return
        disposed = true
        subscription?.close()
        scope.cancel()
    }

}

/**
 * closeProfile is dialog::dispose, so a session change or the chat button disposes the dialog, and
 * windowClosed then calls close, where the disposed flag turns the repeat into a no-op.
 */
fun showSpaceProfileDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    val dialog = secondaryDialog(
        parent,
        if (conversation.kind == "channel") "Канал" else "Группа",
        650,
        720,
        false,
        false,
    )
    val panel = ConversationProfilePanel(controller, conversation, dialog::dispose)
    dialog.content.add(panel)
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) = panel.close()
    })
    dialog.open()
}

/**
 * Each entity keeps the link's original list position as its index even when earlier links are
 * dropped, so the link handler in render finds the same entry.
 */
fun conversationProfileDescriptionEntities(conversation: PalConversation): List<PalTextEntity> =
    conversation.descriptionLinks.mapIndexedNotNull { index, link ->
        // Links outside the description text are ignored.
        if (link.offset < 0 ||
            link.length <= 0 ||
            link.offset > conversation.description.length ||
            link.length > conversation.description.length - link.offset
        ) {
            return@mapIndexedNotNull null
        }
        // Only proposal links and conversation links whose target handle normalizes to a valid
        // public handle become clickable.
        val supported = when (link.action) {
            "channel_proposal" -> true
            "open_conversation" -> normalizePalPublicHandle(link.targetHandle.orEmpty()) != null
            else -> false
        }
        if (supported) {
            PalTextEntity("link", link.offset, link.length, "space-action:$index")
        } else {
            null
        }
    }

/**
 * Row height is fixed at 44 while the width may grow with the column.
 */
internal fun spaceRow(title: String, glyph: Glyph, action: () -> Unit): JButton =
    actionRow(title, glyph, action = action).apply {
        font = palFont(15)
        margin = Insets(6, 0, 6, 0)
        isFocusPainted = true
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        preferredSize = Dimension(520, 44)
    }

fun spaceMemberRow(
    controller: DesktopController,
    user: PalUser,
    channel: Boolean,
    actions: (() -> List<PopupAction>)? = null,
    action: () -> Unit,
): ConversationButton =
    ConversationButton(action).apply {
        // Both variants have a one-pixel outer part, so gaining or losing focus changes the look
        // without shifting the row's size.
        fun focusBorder(focused: Boolean): CompoundBorder =
            BorderFactory.createCompoundBorder(
                if (focused) {
                    BorderFactory.createLineBorder(PalColors.BLUE)
                } else {
                    BorderFactory.createEmptyBorder(1, 1, 1, 1)
                },
                BorderFactory.createEmptyBorder(4, 0, 4, 0),
            )

        layout = BorderLayout(12, 0)
        maximumSize = Dimension(Int.MAX_VALUE, 62)
        preferredSize = Dimension(460, 62)
        border = focusBorder(false)
        isFocusable = true
        accessibleContext?.accessibleName = "${user.displayName}, @${user.handle}"
        // Enter and Space run the same action as a click on the focused row.
        inputMap.put(KeyStroke.getKeyStroke("ENTER"), "open-profile")
        inputMap.put(KeyStroke.getKeyStroke("SPACE"), "open-profile")
        actionMap.put("open-profile", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                action()
            }
        })
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent?) {
                border = focusBorder(true)
            }

            override fun focusLost(e: FocusEvent?) {
                border = focusBorder(false)
            }
        })
        add(JLabel(userAvatarIcon(controller, user, 42)), BorderLayout.WEST)
        val column = ScrollableColumn().apply {
            add(rawLabel(user.displayName, 15, PalColors.INK, true))
            add(rawLabel("@${user.handle}", 13, PalColors.BLUE))
        }
        add(column, BorderLayout.CENTER)
        val side = JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            // Owner and admin have their own labels; any other role reads as subscriber or
            // participant depending on channel.
            val roleText = when (user.role) {
                "owner" -> "Владелец"
                "admin" -> "Администратор"
                else -> if (channel) "Подписчик" else "Участник"
            }
            add(label(roleText, 12, PalColors.MUTED))
            // The more button and popupActions are set only when an actions supplier is given; the
            // supplier runs again on each click.
            if (actions != null) {
                val more = flatButton("", LineIcon(Glyph.MORE, PalColors.INK, 18)) {}.apply {
                    toolTipText = "Действия участника"
                    accessibleContext.accessibleName = "$toolTipText · ${user.displayName}"
                    isFocusPainted = true
                    preferredSize = Dimension(34, 36)
                }
                more.addActionListener { showPopupMenu(more, 0, more.height, actions()) }
                add(more, BorderLayout.EAST)
            }
        }
        add(side, BorderLayout.EAST)
        popupActions = actions
    }

/**
 * Browse mode: a click opens the user's profile and the return value is ignored.
 */
fun showConversationMembersDialog(parent: Component, controller: DesktopController, conversation: PalConversation) {
    conversationMemberDialog(
        parent,
        controller,
        conversation,
        if (conversation.kind == "channel") "Подписчики" else "Участники",
        false,
    )
}

/**
 * Picking mode: the first clicked user that passes includeUser closes the dialog and is returned.
 */
fun chooseConversationMember(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    title: String,
    includeUser: (PalUser) -> Boolean = { true },
): PalUser? = conversationMemberDialog(parent, controller, conversation, title, true, includeUser)

private fun conversationMemberDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    title: String,
    selectionOnly: Boolean,
    includeUser: (PalUser) -> Boolean = { true },
): PalUser? {
    // Guests cannot list members, so no dialog opens and the result is null.
    if (conversation.role == "guest") {
        return null
    }
    val shell = secondaryDialog(parent, title, 620, 660, false, false)
    var selected: PalUser? = null
    val panel = communityMembersPanel(controller, conversation, "members", false, includeUser) { user ->
        if (selectionOnly) {
            selected = user
            shell.dispose()
        } else {
            showUserProfileDialog(shell.dialog, controller, user)
        }
    }
    shell.content.add(panel)
    val token = controller.session?.token
    // The dialog closes as soon as the session changes.
    val subscription = controller.addListener { snapshot ->
        if (snapshot.session?.token != token) {
            panel.close()
            shell.dispose()
        }
    }
    // Closing by any route, whether picking, the session listener or the user, closes the panel
    // and drops the listener.
    shell.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent) {
            panel.close()
            subscription.close()
        }
    })
    shell.openAfterShown(panel::reload)
    // selected is read once openAfterShown returns; it is non-null only if a pick happened by then
    // and the session token is still the one captured when the dialog opened.
    return selected.takeIf { controller.session?.token == token }
}
