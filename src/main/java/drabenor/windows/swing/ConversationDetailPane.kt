/*
 * Shows the open conversation from each DesktopSnapshot passed to render while keeping Swing state
 * that outlives snapshots: message rows cached by id, selection, revealed spoilers, the reply or
 * supplement target and pending attachments keyed by conversation. render checks for an account
 * change through DesktopSessionFence before checking the conversation id, so another account
 * resets everything and then binds the new conversation's draft. Actions recheck current() before
 * calling the controller, and scopeRevision lets pickers and menus opened before a switch or
 * suspension refuse their results. send hands the draft to the controller and puts it back if the
 * message is not queued.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTextPane
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.text.JTextComponent
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalMessageBackground
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.callHistoryPresentation
import drabenor.windows.model.canBlockMessageAuthor
import drabenor.windows.model.canSelectMessage
import drabenor.windows.model.isAudioMedia
import drabenor.windows.model.isPalVideoNote
import drabenor.windows.model.isPreviewableMedia
import drabenor.windows.model.messageContextActions
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

/**
 * The open conversation: header, history and composer. Pending files, reply target and message
 * background belong to the conversation they were chosen in; the composer's editor is rebuilt for
 * each signed-in account. With [workspaceActions] false (support console) the calls, profile and
 * conversation menu are hidden from the header.
 */
class ConversationDetailPane(
    private val controller: DesktopController,
    private val workspaceActions: Boolean = true,
) : JPanel(BorderLayout()) {
    /**
     * Last snapshot rendered; rebuildCurrentComposer reads upload progress and sending state from
     * it.
     */
    private var snapshot: DesktopSnapshot? = null
    private var conversation: PalConversation? = null
    private var messages: List<PalMessage> = emptyList()
    /**
     * Fence of the session last rendered; current() compares it with the controller's live
     * session, so callbacks that fire after a sign-out or account change do nothing.
     */
    private var account: DesktopSessionFence? = null
    /**
     * Set by suspendInteraction and cleared by the next render; while set, current() is false and
     * the slow-mode timer stays stopped.
     */
    private var suspended = false

    /** Id of the conversation the pane shows; pending previews compare against it. */
    internal var conversationId: String? = null
        private set

    // Pending attachments, keyed by conversation id; presentations and spoilers by absolute path.
    internal val pendingFiles = mutableMapOf<String, MutableList<File>>()
    /**
     * Previews keyed by absolute path; every removal flushes the image so its pixel memory is
     * released.
     */
    internal val pendingFilePreviews = mutableMapOf<String, ImageIcon>()
    /**
     * Paths whose preview load was started; add returning false keeps a second worker from
     * starting for the same file.
     */
    internal val pendingPreviewLoads = mutableSetOf<String>()
    private val pendingPresentations = mutableMapOf<String, String>()
    private val pendingSpoilers = mutableSetOf<String>()
    /**
     * Chosen media layout per conversation id; a missing entry means "grid".
     */
    private val pendingLayouts = mutableMapOf<String, String>()
    /**
     * Files added with the temporary or generated flag; they are deleted from disk when removed,
     * sent or dropped on an account change.
     */
    private val generatedFiles = mutableSetOf<File>()
    /**
     * Scheduled send time per conversation id, as an instant string that formatSchedule renders.
     */
    private val scheduledAt = mutableMapOf<String, String>()

    /** What the composer's dynamic parts were last built from; a different value rebuilds them. */
    internal var composerFingerprint = ""

    // Header
    private val avatar = JLabel()
    private val title = rawLabel("", 16, PalColors.INK, true)
    private val subtitle = rawLabel("", 12, PalColors.MUTED)
    private val addressed = outlinedButton("@") { openNextAddressed() }.apply {
        toolTipText = "Упоминания и ответы"
        isVisible = false
    }
    private val searchButton = headerButton(Glyph.SEARCH, "Поиск в диалоге") { openSearch() }
    private val audioCall = headerButton(Glyph.PHONE, "Аудиозвонок") { call(false) }
    private val videoCall = headerButton(Glyph.VIDEO, "Видеозвонок") { call(true) }
    private val moreButton = headerButton(Glyph.MORE, "Ещё") { openConversationMenu() }
    private val routeWarning = NetworkRouteWarningPanel()
    private val pinnedBar = JPanel(BorderLayout(8, 0)).apply {
        name = "pinnedMessageBar"
        background = PalColors.SURFACE
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
            BorderFactory.createEmptyBorder(5, 16, 5, 16),
        )
        isVisible = false
    }
    private val adBanner = JPanel(BorderLayout(10, 0)).apply {
        name = "conversationAd"
        background = Color(0xFFF9E8)
        border = BorderFactory.createEmptyBorder(6, 16, 6, 16)
        isVisible = false
    }
    private val headerColumn = JPanel()
    /**
     * The id, text and count the pinned bar was built from; renderPinned rebuilds only when this
     * list changes.
     */
    private var pinnedKey: Any? = null
    private var pinnedTarget: PalMessage? = null
    /**
     * Id of the ad last shown; an impression is reported only when it changes, and a conversation
     * switch resets it so reopening reports again.
     */
    private var adKey: Any? = null

    // History
    private val column = ScrollableColumn().apply {
        border = BorderFactory.createEmptyBorder(10, 0, 10, 0)
    }
    private val history = JScrollPane().apply {
        viewport = ChatBackgroundViewport()
        setViewportView(column)
        border = null
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        verticalScrollBar.unitIncrement = 22
    }
    private val empty = label("Выберите чат", 15, PalColors.MUTED).apply {
        horizontalAlignment = JLabel.CENTER
    }
    /**
     * Reuses a row while its message and context list are unchanged; entries for messages no
     * longer shown are dropped each render.
     */
    private val rowCache = MessageRowCache<MessageSelectionRow>()
    /**
     * The row currently used for each message id; scrolling, focus and popup checks look rows up
     * here.
     */
    private val rows = mutableMapOf<String, MessageSelectionRow>()
    private val selected = linkedSetOf<String>()
    private var revealedSpoilers = mutableSetOf<String>()
    /**
     * Id of the focus request already handled, so the same request in later snapshots is not
     * applied again.
     */
    private var lastFocusRequest = 0L
    /**
     * Starts at -1 so the first render always refreshes media in the column.
     */
    private var mediaRevision = -1L
    // Set once the history of the open conversation has been scrolled to its end.
    private var historyPositioned = false
    /**
     * The one inline audio player allowed to play; starting another stops it.
     */
    private var activeAudio: InlineAudioAttachmentPlayer? = null

    // Composer
    private val botFlow = BotFlowPanel(controller)
    private val actionBar = JPanel(BorderLayout(8, 4)).apply {
        isOpaque = false
        isVisible = false
        border = BorderFactory.createEmptyBorder(0, 4, 0, 4)
    }
    private val backgroundBar = JPanel(BorderLayout(7, 0)).apply {
        isOpaque = false
        isVisible = false
        border = BorderFactory.createEmptyBorder(0, 4, 0, 4)
    }
    private val previews = JPanel(FlowLayout(FlowLayout.LEFT, 5, 2)).apply { isOpaque = false }
    private val previewScroll = JScrollPane(previews).apply {
        isOpaque = false
        viewport.isOpaque = false
        border = null
        verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
        preferredSize = Dimension(500, 128)
        isVisible = false
    }
    private val status = label("", 11, PalColors.MUTED)
    private val composerHost = JPanel(BorderLayout()).apply { isOpaque = false }
    private val footer = JPanel(BorderLayout(0, 6)).apply {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(8, 18, 14, 18)
        add(JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            listOf(botFlow, actionBar, backgroundBar, previewScroll, status).forEach {
                (it as JComponent).alignmentX = Component.LEFT_ALIGNMENT
                add(it)
            }
        }, BorderLayout.NORTH)
        add(composerHost, BorderLayout.CENTER)
    }
    /**
     * Fence the editor was built for, compared by identity with account.
     */
    private var composerAccount: DesktopSessionFence? = null
    private var editor: JTextPane? = null
    private var composerField: MessageComposerField? = null
    private var binding: MessageDraftBinding? = null
    private var flow: AttachmentFlow? = null
    /**
     * True from handing a message to the controller until its outcome; blocks composing, tile
     * toggles and file removal.
     */
    private var submitting = false
    private var reply: PalMessage? = null
    /**
     * Part of the reply target's text being quoted; renderHistory clears it when the reloaded
     * message no longer contains it.
     */
    private var quote = ""
    /**
     * Message the next one supplements; setting it clears reply and quote, and setting a reply
     * clears it.
     */
    private var supplement: PalMessage? = null
    private var messageBackground: PalMessageBackground? = null
    /**
     * Bumped on conversation switch and suspension; callbacks that captured an older value refuse
     * to act.
     */
    private var scopeRevision = 0L
    /**
     * Ticks every second while a slow-mode wait runs; each tick changes the remaining seconds in
     * the fingerprint, so the status line counts down.
     */
    private val slowModeTimer = Timer(1_000) { rebuildCurrentComposer() }

    init {
        background = PalColors.SURFACE
        val header = JPanel(BorderLayout(12, 0)).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
                BorderFactory.createEmptyBorder(10, 18, 10, 12),
            )
            add(avatar, BorderLayout.WEST)
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(title)
                add(subtitle)
            }, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                isOpaque = false
                add(addressed)
                add(searchButton)
                if (workspaceActions) {
                    add(audioCall)
                    add(videoCall)
                    add(moreButton)
                }
            }, BorderLayout.EAST)
        }
        // The pinned bar goes through scrollToMessage, which opens the message by id when it is
        // not loaded.
        installClickHandler(pinnedBar) { pinnedTarget?.let(::scrollToMessage) }
        if (workspaceActions) {
            // Avatar and title open the profile only when workspace actions are shown.
            installClickHandler(avatar) { openProfile() }
            installClickHandler(title) { openProfile() }
        }
        headerColumn.apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            listOf(header, routeWarning, pinnedBar, adBanner).forEach {
                it.alignmentX = Component.LEFT_ALIGNMENT
                add(it)
            }
        }
        add(headerColumn, BorderLayout.NORTH)
        add(empty, BorderLayout.CENTER)
        // historyPositioned keeps the first scroll-to-end pass from firing loads, and the maximum
        // check skips histories too short to scroll, whose value is always 0.
        history.verticalScrollBar.addAdjustmentListener { event ->
            // Reaching the top asks for the previous page; the controller ignores repeats.
            if (historyPositioned && !event.valueIsAdjusting && event.value == 0 && messages.isNotEmpty() &&
                history.verticalScrollBar.maximum > history.verticalScrollBar.visibleAmount
            ) controller.loadOlderMessages()
        }
    }

    fun render(value: DesktopSnapshot) {
        // Any new snapshot makes a suspended pane active again.
        suspended = false
        snapshot = value
        val next = value.activeConversation
        val session = value.session
        // With no stored fence and no session nothing resets, so a signed-out pane is not reset on
        // every render; any other mismatch captures a new fence.
        if (account?.matches(session) != true && (account != null || session != null)) {
            account = session?.let(DesktopSessionFence::capture)
            resetAccountState()
        }
        // Runs after the account reset, whose switchConversation(null) leaves the id null, so a
        // conversation open on the new account is always switched to and its draft bound.
        if (next?.id != conversationId) switchConversation(next?.id)
        conversation = next
        // The snapshot may hold messages of other conversations; only this one's are kept.
        messages = if (next == null) emptyList() else value.messages.filter { it.conversationId == next.id }
        headerColumn.isVisible = next != null && session != null
        if (next == null || session == null) {
            // Without a conversation or session the header is hidden and the footer removed, so
            // the composer cannot be used.
            showCenter(empty)
            botFlow.clear()
            remove(footer)
            revalidate(); repaint()
            return
        }
        // Built before the history and composer rebuild, which both use the editor and the
        // composer field.
        ensureComposer()
        renderHeader(next, value)
        renderHistory(next)
        // Kept rows load their pictures later: a new media revision redraws them in place.
        if (mediaRevision != value.mediaRevision) { mediaRevision = value.mediaRevision; refreshMedia(column) }
        botFlow.update(value)
        // Adding the footer again would remove it first, and the composer's editor would lose the focus.
        if (footer.parent !== this) add(footer, BorderLayout.SOUTH)
        showCenter(history)
        // Runs after renderHistory so rows for the requested message exist.
        focusRequested(value)
        renderActionBar()
        rebuildCurrentComposer()
        revalidate()
        repaint()
    }

    /** The hidden pane stops taking input: open flows, menus, players and timers end. */
    fun suspendInteraction() {
        suspended = true
        // Open background pickers and selection menus compare against scopeRevision and refuse
        // once it moves.
        scopeRevision += 1
        slowModeTimer.stop()
        flow?.close()
        flow = null
        editor?.let(::dismissTextSelectionMenu)
        activeAudio?.stopPlayback()
        activeAudio = null
    }

    /**
     * Every action checks this because a click or callback can arrive after the pane was hidden,
     * the account changed or the chat closed.
     */
    private fun current() = !suspended && account?.matches(controller.session) == true &&
        conversationId != null && controller.session != null

    /**
     * Also false while a send is in flight, so attach, send and format act only between sends.
     */
    private fun canCompose() = current() && conversation?.canPost == true &&
        conversation?.blocked != true && !submitting

    private fun showCenter(component: JComponent) {
        val layout = layout as BorderLayout
        val center = layout.getLayoutComponent(BorderLayout.CENTER)
        // Replaces the center only when it differs, avoiding a remove and re-add on every render.
        if (center !== component) {
            center?.let(::remove)
            add(component, BorderLayout.CENTER)
        }
    }

    private fun headerButton(glyph: Glyph, tip: String, run: () -> Unit): JButton =
        flatButton(icon = LineIcon(glyph, PalColors.MUTED, 21), onClick = run).apply {
            toolTipText = tip
            accessibleContext.accessibleName = tip
            preferredSize = Dimension(38, 38)
        }

    // Header ---------------------------------------------------------------------------------

    private fun renderHeader(value: PalConversation, state: DesktopSnapshot) {
        avatar.icon = conversationAvatarIcon(controller, value, 40)
        title.text = value.title
        // A direct chat shows "в сети" when the other user is online, else @handle; channels and
        // groups show their member count; other kinds show nothing.
        subtitle.text = when (value.kind) {
            "direct" -> value.otherUser?.let { if (it.online) "в сети" else "@${it.handle}" }.orEmpty()
            "channel" -> "Канал · подписчиков: ${value.memberCount}"
            "group" -> "Группа · участников: ${value.memberCount}"
            else -> ""
        }
        // Calls are offered only for an unblocked direct chat whose other user is known, and never
        // in the support console.
        val direct = value.kind == "direct" && value.otherUser != null && !value.blocked
        audioCall.isVisible = workspaceActions && direct
        videoCall.isVisible = workspaceActions && direct
        addressed.isVisible = state.addressedNavigationCount > 0 || state.addressedNavigationLoading
        // Example: 3 addressed messages with more on the server show "@ 3+"; while loading the
        // button shows "@ …" and is disabled.
        addressed.text = if (state.addressedNavigationLoading) "@ …" else
            "@ ${state.addressedNavigationCount}${if (state.addressedNavigationHasMore) "+" else ""}"
        addressed.isEnabled = !state.addressedNavigationLoading
        routeWarning.render(value)
        renderPinned(value)
        renderAd(state)
    }

    private fun renderPinned(value: PalConversation) {
        // A pinned message whose state is not known yet counts as none, so the bar hides rather
        // than showing old content.
        val pinned = value.pinnedMessage?.takeIf { value.pinnedMessageStateKnown }
        val key = pinned?.let { listOf(it.id, it.text, value.pinnedMessageCount) }
        // List equality compares id, text and count, so an edited pinned text rebuilds the bar.
        if (key == pinnedKey) return
        pinnedKey = key
        pinnedTarget = pinned
        pinnedBar.removeAll()
        if (pinned != null) {
            pinnedBar.add(JLabel(LineIcon(Glyph.PIN, PalColors.BLUE, 18)), BorderLayout.WEST)
            pinnedBar.add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(label(
                    if (value.pinnedMessageCount > 1) "Закреплённое · ${value.pinnedMessageCount}" else "Закреплённое",
                    11, PalColors.BLUE, true,
                ))
                // Blank text falls back to the first attachment's name, then to "Вложение"; line
                // breaks become spaces and the line is cut to 90 characters.
                add(rawLabel(pinned.text.ifBlank { pinned.attachments.firstOrNull()?.let(::userFacingAttachmentName) ?: "Вложение" }
                    .replace('\n', ' ').take(90), 12, PalColors.INK))
            }, BorderLayout.CENTER)
        }
        pinnedBar.isVisible = pinned != null
        pinnedBar.revalidate(); pinnedBar.repaint()
    }

    private fun renderAd(state: DesktopSnapshot) {
        val ad = state.activeConversationAd
        // The same id, including none to none, returns early, so each ad shown reports one
        // impression.
        if (ad?.id == adKey) return
        adKey = ad?.id
        adBanner.removeAll()
        if (ad != null) {
            controller.reportAdEvent(ad, "impression")
            adBanner.add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(rawLabel(ad.title, 12, PalColors.INK, true))
                add(rawLabel(ad.description.replace('\n', ' ').take(120), 11, PalColors.MUTED))
                // Blank parts are dropped: advertiser "A" with erid "1" gives "Реклама · A · erid:
                // 1", and with neither the legal line is not added.
                val legal = listOf(ad.advertiser, ad.erid.takeIf(String::isNotBlank)?.let { "erid: $it" }.orEmpty())
                    .filter(String::isNotBlank).joinToString(" · ")
                if (legal.isNotBlank()) add(rawLabel("Реклама · $legal", 9, PalColors.MUTED))
            }, BorderLayout.CENTER)
            if (ad.ctaUrl.isNotBlank()) {
                // The click is reported before the link opens; openSafeRichLink opens nothing once
                // the pane is not current.
                adBanner.add(outlinedButton(ad.ctaLabel.ifBlank { "Открыть" }, false) {
                    controller.reportAdEvent(ad, "click")
                    openSafeRichLink(ad.ctaUrl)
                }, BorderLayout.EAST)
            }
        }
        adBanner.isVisible = ad != null
        adBanner.revalidate(); adBanner.repaint()
    }

    private fun openProfile() {
        val value = conversation ?: return
        // Each header action returns without a conversation and acts only while current().
        if (current()) showConversationProfileDialog(this, controller, value)
    }

    private fun openConversationMenu() {
        val value = conversation ?: return
        if (current()) showPopupMenu(moreButton, 0, moreButton.height, conversationPopupActions(this, controller, value))
    }

    private fun call(video: Boolean) {
        val user = conversation?.otherUser ?: return
        if (current()) controller.startProfileCall(user, video)
    }

    private fun openSearch() {
        val value = conversation ?: return
        if (current()) showMessageSearchDialog(this, controller, value, messages, ::scrollToMessage)
    }

    private fun openNextAddressed() {
        if (current()) controller.openNextAddressedMessage()
    }

    internal fun openSafeRichLink(link: String) {
        if (current()) openRichTextLink(controller, link)
    }

    // History --------------------------------------------------------------------------------

    private fun renderHistory(value: PalConversation) {
        // Selections of messages that left the list or can no longer be selected are dropped.
        selected.retainAll(messages.filter(::canSelectMessage).map(PalMessage::id).toSet())
        // The reply target is replaced by its reloaded copy, or null when it is gone, so edits
        // show in the action bar.
        reply = reply?.let { target -> messages.firstOrNull { it.id == target.id } }
        if (reply?.text?.contains(quote) != true) quote = ""
        // The supplement target is resolved the same way.
        supplement = supplement?.let { target -> messages.firstOrNull { it.id == target.id } }
        val ids = messages.mapTo(linkedSetOf(), PalMessage::id)
        rowCache.retain(ids)
        rows.keys.retainAll(ids)
        val bar = history.verticalScrollBar
        // Counts as at the bottom within 40 pixels of the end.
        val atBottom = bar.value + bar.visibleAmount >= bar.maximum - 40
        // Distance from the end, kept when older messages are prepended: with maximum 2000 and
        // value 200 it is 1800, so a new maximum of 3000 gives value 1200 and the same rows stay
        // in view.
        val fromBottom = bar.maximum - bar.value
        // Message id of the first row before the rebuild; a different first id afterwards means
        // older messages were added on top.
        val firstBefore = (column.components.firstOrNull() as? MessageSelectionRow)?.let { row ->
            rows.entries.firstOrNull { it.value === row }?.key
        }
        // Any change in this list rebuilds the row, since selection, spoilers and the available
        // actions are fixed when the row is built.
        val desired = messages.map { message ->
            val context = listOf(
                message.id in selected,
                message.id in revealedSpoilers,
                value.kind,
                value.commentsEnabled,
                value.reactionPolicy,
                messageContextActions(message, value),
                canBlockMessageAuthor(value, message),
            )
            rowCache.row(message, context) { messageRow(message, value) }.also { rows[message.id] = it }
        }
        reconcileMessageComponents(column, desired)
        column.revalidate()
        column.repaint()
        val prepended = firstBefore != null && messages.firstOrNull()?.id != firstBefore
        // Deferred so the new rows are laid out and the scroll maximum reflects them.
        SwingUtilities.invokeLater {
            history.validate()
            when {
                // The first pass after opening a chat, or new messages while at the bottom, scroll
                // to the end; reading further up stays put.
                !historyPositioned || atBottom && !prepended -> bar.value = bar.maximum
                prepended -> bar.value = bar.maximum - fromBottom
            }
            // Set only here, so the top-of-history load waits until the first scroll to the end
            // has happened.
            historyPositioned = true
        }
    }

    private fun focusRequested(state: DesktopSnapshot) {
        val request = state.messageFocusRequest ?: return
        // A request for another conversation leaves lastFocusRequest unchanged, so it can still be
        // applied once that conversation opens.
        if (request.id == lastFocusRequest || request.conversationId != conversationId) return
        lastFocusRequest = request.id
        val value = conversation ?: return
        val threadRoot = request.threadPostId?.let { root -> messages.firstOrNull { it.id == root } }
        // With a thread root loaded the thread opens at the message; a root not loaded falls
        // through to scrolling to the message itself.
        if (threadRoot != null) {
            showMessageThread(this, controller, value, threadRoot, request.messageId)
            return
        }
        messages.firstOrNull { it.id == request.messageId }?.let(::scrollToMessage)
    }

    /** Brings a loaded message into view; a message outside the loaded page is opened by id. */
    internal fun scrollToMessage(message: PalMessage) {
        if (!current()) return
        val row = rows[message.id]
        // A message with no row, or whose row is cached but not in the column, is handed to
        // controller.openHistoryHit instead.
        if (row == null || row.parent !== column) {
            controller.openHistoryHit(message.conversationId, message.id)
            return
        }
        // Deferred and validated first so the row's bounds are laid out before scrolling.
        SwingUtilities.invokeLater {
            column.validate()
            column.scrollRectToVisible(Rectangle(row.x, row.y, row.width, row.height))
        }
    }

    private fun messageRow(message: PalMessage, value: PalConversation): MessageSelectionRow {
        // Selection is fixed at build time, which is why it is part of the row cache context.
        val row = MessageSelectionRow(message.id in selected).apply {
            border = BorderFactory.createEmptyBorder(3, 14, 3, 14)
        }
        // The bubble's background image is supplied only while the pane is current.
        val bubble = PalMessageBubblePanel(
            message.mine,
            shouldPaintMessageBubble(message),
            { if (current()) controller.messageBackgroundImage(message.textBackground) else null },
        ).apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = if (message.mine) BorderFactory.createEmptyBorder(7, 11, 8, 19)
            else BorderFactory.createEmptyBorder(7, 19, 8, 11)
        }
        fillBubble(bubble, message, value)
        // Incoming group messages get the sender's avatar beside the bubble.
        val group = value.kind == "group" && !message.mine
        val content: JComponent = if (group) {
            IncomingMessageEnvelope(JLabel(userAvatarIcon(controller, message.sender, 31)), bubble, true)
        } else bubble
        row.add(content, if (message.mine) BorderLayout.EAST else BorderLayout.WEST)
        installMessageSelectionHandler(row, { selected.isNotEmpty() }) { toggle(message) }
        // The popup acts only while the pane is current and this row is still the one for the
        // message, so a menu from a replaced row does nothing.
        installMessagePopupHandler(
            bubble,
            message,
            onReaction = messageReactionAction(controller, message),
            selectionActions = { text -> popupActions(message, text, selectionOnly = true) },
            isCurrent = { current() && rows[message.id] === row },
            reactionPolicy = { controller.messageReactionPolicy(message) },
        ) { popupActions(message) }
        return row
    }

    private fun fillBubble(bubble: JPanel, message: PalMessage, value: PalConversation) {
        fun put(component: JComponent) {
            component.alignmentX = Component.LEFT_ALIGNMENT
            bubble.add(component)
        }
        // Sender names appear only above incoming group messages.
        if (!message.mine && value.kind == "group") {
            put(rawLabel(message.sender.displayName, 12, PalColors.BLUE, true))
        }
        val source = message.sourceQuote
        val answered = message.replyTo
        if (source != null || answered != null) {
            put(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 3, 0, 0, PalColors.BLUE),
                    BorderFactory.createEmptyBorder(2, 8, 4, 0),
                )
                // A source quote takes precedence over the replied-to message for both name and
                // text.
                add(rawLabel(source?.senderName ?: answered?.sender?.displayName.orEmpty(), 11, PalColors.BLUE, true))
                val text = source?.text ?: answered?.text?.ifBlank { answered.attachmentName.orEmpty() }.orEmpty()
                add(rawLabel(text.replace('\n', ' ').take(80), 11, PalColors.MUTED))
                // An openable source goes to the controller; a reply scrolls to the original only
                // when it is in the loaded list.
                when {
                    source?.canOpen == true -> installClickHandler(this) { if (current()) controller.openQuotedSource(source) }
                    answered != null -> installClickHandler(this) {
                        messages.firstOrNull { it.id == answered.id }?.let(::scrollToMessage)
                    }
                }
            })
        }
        callHistoryPresentation(message)?.let { put(CallHistoryCard(it)) }
        // A call history entry shows its card instead of the text.
        if (message.text.isNotBlank() && callHistoryPresentation(message) == null) {
            // Emojis without an image from the controller get no icon in the map.
            val icons: Map<String, Icon> = message.customEmojis.mapNotNull { emoji ->
                controller.customEmojiImage(emoji)?.let { emoji.id to BufferedArtworkIcon(it, 18) }
            }.toMap()
            // Toggling a spoiler re-renders the history; spoiler state is part of the row context,
            // so that row is rebuilt.
            val text = richTextPane(
                message.text,
                message.entities,
                message.id in revealedSpoilers,
                icons,
                onLink = ::openSafeRichLink,
                onSpoiler = {
                    if (!revealedSpoilers.add(message.id)) revealedSpoilers.remove(message.id)
                    conversation?.let(::renderHistory)
                },
            )
            // Width is clamped to 60..420: a preferred 30 becomes 60 and 800 becomes 420.
            put(MessageTextPanel(text, text.preferredSize.width.coerceIn(60, 420)))
        }
        // Attachments can be exported only from own messages or from senders allowing copies.
        val exportAllowed = message.mine || message.sender.allowContentCopy
        message.attachments.forEach { attachment ->
            bubble.add(vGap(4))
            when {
                // Only one inline player plays: starting one stops the previous, and a player
                // drawn without a bubble gets its own tail.
                attachment.available && attachment.isAudioMedia() -> put(InlineAudioAttachmentPlayer(
                    controller,
                    attachment,
                    onPlaybackStarting = { player ->
                        activeAudio?.takeIf { it !== player }?.stopPlayback()
                        activeAudio = player
                    },
                    messageTail = if (shouldPaintMessageBubble(message)) AudioMessageTail.NONE
                    else if (message.mine) AudioMessageTail.OUTGOING else AudioMessageTail.INCOMING,
                ))
                attachment.available && isPreviewableMedia(attachment) -> {
                    // Video notes are drawn as 220 by 220 circles; other previewable media get a
                    // 320 by 220 box.
                    val circle = attachment.isPalVideoNote()
                    put(MediaAttachmentPreview(
                        controller,
                        attachment,
                        if (circle) 220 else 320,
                        if (circle) 220 else 220,
                        circular = circle,
                        allowExport = exportAllowed,
                    ))
                }
                else -> put(outlinedButton(userFacingAttachmentName(attachment), false) {
                    // Unavailable attachments show as a disabled file button.
                    if (current()) openAttachmentPreview(this, controller, attachment, exportAllowed, true)
                }.apply {
                    icon = LineIcon(Glyph.FILE, PalColors.BLUE, 18)
                    isEnabled = attachment.available
                })
            }
        }
        message.poll?.let { put(messagePollPanel(this, controller, message)) }
        if (message.reactions.isNotEmpty()) put(messageReactionPanel(controller, message))
        val summary = message.threadSummary
        // The discussion footer appears when a thread summary exists, or on a top-level post in a
        // channel with comments enabled.
        if (summary != null || (value.kind == "channel" && value.commentsEnabled && message.threadPostId == null)) {
            val count = summary?.replyCount ?: message.commentCount
            put(messageDiscussionFooter(if (count > 0) "Комментарии · $count" else "Комментировать") {
                if (current()) conversation?.let { showMessageThread(this, controller, it, message) }
            })
        }
        put(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
            isOpaque = false
            if (message.pinned) add(JLabel(LineIcon(Glyph.PIN, PalColors.MUTED, 12)))
            if (message.editedAt != null) add(label("изменено", 9, PalColors.MUTED))
            // The scheduled marker shows only while the message is not published.
            message.scheduledAt?.takeIf { !message.published }?.let { add(label("отложено", 9, PalColors.BLUE)) }
            add(label(formatClock(message.createdAt), 9, PalColors.MUTED))
            if (message.mine) {
                // Failed shows a red info mark; sent shows one check, or a blue double check once
                // read; any other state shows the pending mark.
                add(JLabel(
                    when (message.localDeliveryState) {
                        "failed" -> LineIcon(Glyph.INFO, PalColors.DANGER, 14)
                        "sent" -> LineIcon(if (message.read) Glyph.CHECK_ALL else Glyph.CHECK, if (message.read) PalColors.BLUE else PalColors.MUTED, 14)
                        else -> LineIcon(Glyph.REFRESH, PalColors.MUTED, 14)
                    },
                ).apply { name = "messageDeliveryReceipt" })
            }
        })
    }

    /**
     * Returns no actions with no conversation open; choosing reply or supplement clears the other
     * and focuses the editor.
     */
    private fun popupActions(message: PalMessage, selectedText: String = "", selectionOnly: Boolean = false) =
        conversation?.let { value ->
            messagePopupActions(
                this,
                controller,
                message,
                value,
                controller.conversations,
                selected = message.id in selected,
                selectedText = selectedText,
                onSelect = { toggle(message) },
                onReply = { replyQuote ->
                    reply = message
                    quote = replyQuote
                    supplement = null
                    renderActionBar()
                    editor?.requestFocusInWindow()
                },
                onSupplement = {
                    supplement = message
                    reply = null
                    quote = ""
                    renderActionBar()
                    editor?.requestFocusInWindow()
                },
                onDiscussion = { showMessageThread(this, controller, value, message) },
                onAllReactions = { showMessageReactionPicker(this, controller, message) },
                selectionOnly = selectionOnly,
            )
        } ?: emptyList()

    private fun toggle(message: PalMessage) {
        if (!current() || !canSelectMessage(message)) return
        // add returns false for an already selected id, which then removes it.
        if (!selected.add(message.id)) selected.remove(message.id)
        conversation?.let(::renderHistory)
        renderActionBar()
    }

    internal fun clearMessageSelection() {
        if (selected.isEmpty()) return
        selected.clear()
        conversation?.let(::renderHistory)
        renderActionBar()
    }

    /** Selection bar first; otherwise the reply, quote or supplement target. */
    private fun renderActionBar() {
        actionBar.removeAll()
        val value = conversation
        val targets = messages.filter { it.id in selected }
        // A selection takes the bar over a reply or supplement target.
        if (targets.isNotEmpty() && value != null) {
            actionBar.add(label("Выбрано: ${messageCountLabel(targets.size)}", 12, PalColors.BLUE, true), BorderLayout.CENTER)
            // The button is built with an empty click action; the real listener is added next so
            // it can place the popup under the button itself.
            val actions = flatButton(icon = LineIcon(Glyph.MORE, PalColors.BLUE, 20)) {}.apply {
                toolTipText = "Действия с выбранными"
            }
            actions.addActionListener {
                // The targets are the ones captured at render; the selection callback replaces the
                // selection with the ids given and re-renders.
                if (current()) showPopupMenu(actions, 0, actions.height, selectedMessageActions(
                    this, controller, targets, messages, value,
                    { ids ->
                        selected.clear(); selected += ids
                        conversation?.let(::renderHistory); renderActionBar()
                    },
                    ::clearMessageSelection,
                    includeDelete = true,
                ))
            }
            actionBar.add(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                isOpaque = false
                add(actions)
                add(flatButton(icon = LineIcon(Glyph.CLOSE, PalColors.MUTED, 18), onClick = ::clearMessageSelection))
            }, BorderLayout.EAST)
        } else (supplement ?: reply)?.let { target ->
            val mode = when {
                // Supplement wins, then a quoted reply, then a plain reply.
                supplement != null -> "Дополнение ниже"
                quote.isNotBlank() -> "Ответ с цитированием"
                else -> "Ответ"
            }
            // A quote shows instead of the message text, and either is cut to 54 characters.
            actionBar.add(rawLabel(
                "$mode · ${target.sender.displayName}: ${quote.ifBlank { target.text }.replace('\n', ' ').take(54)}",
                11, PalColors.BLUE,
            ), BorderLayout.CENTER)
            actionBar.add(flatButton(icon = LineIcon(Glyph.CLOSE, PalColors.MUTED, 18)) {
                reply = null; quote = ""; supplement = null; renderActionBar()
            }, BorderLayout.EAST)
        }
        // The bar shows only when something was added.
        actionBar.isVisible = actionBar.componentCount > 0
        actionBar.revalidate(); actionBar.repaint()
    }

    // Composer -------------------------------------------------------------------------------

    /** Builds the editor and its capsule once per signed-in account. */
    private fun ensureComposer() {
        // Rebuilt when there is no editor yet or the fence changed, which happens only when render
        // captures a fence for another account.
        if (editor != null && composerAccount === account) return
        // The old binding and flow are closed so nothing stays attached to the editor being
        // dropped.
        binding?.close(); binding = null
        flow?.close(); flow = null
        composerField?.let(composerHost::remove)
        composerAccount = account
        val text = JTextPane().apply { name = "conversationComposer" }
        val attach = JButton().apply { addActionListener { chooseAttachments() } }
        val send = JButton("Отправить").apply { addActionListener { send() } }
        editor = text
        composerField = MessageComposerField(controller, text, attach, send, ::canCompose, { conversationId ?: Unit })
            .also { composerHost.add(it, BorderLayout.CENTER) }
        installTextSelectionMenu(text, ::createDraftSelectionMenu)
        listOf("ctrl B" to "bold", "ctrl I" to "italic", "ctrl M" to "mono").forEach { (key, type) ->
            bind(text, key) { applyDraftFormat(type, null) }
        }
        // Imported files are added with the temporary flag, so they land in generatedFiles and are
        // deleted later.
        installComposerFileImport(text, controller, { conversationId }, { canCompose() }) { files, temporary ->
            addPendingFiles(files, "standard", temporary)
        }
        // Every edit rechecks the send button, which needs text or a pending file.
        text.document.addDocumentListener(simpleDocumentListener { refreshSendAvailability() })
        conversationId?.let(::bindDraft)
        // An empty fingerprint forces the next rebuildCurrentComposer to redraw.
        composerFingerprint = ""
    }

    private fun bindDraft(id: String) {
        val text = editor ?: return
        binding?.close()
        // Drafts are stored per conversation under "conversation:<id>" and restored into the
        // editor when bound.
        binding = MessageDraftBinding(controller, text, "conversation:$id").also { it.restore() }
    }

    private fun switchConversation(id: String?) {
        // Makes pickers and menus opened for the previous conversation refuse their results.
        scopeRevision += 1
        flow?.close(); flow = null
        // The old binding is closed before the editor is emptied, so the emptying happens with no
        // draft bound.
        binding?.close(); binding = null
        editor?.let { text ->
            dismissTextSelectionMenu(text)
            text.text = ""
            applyTextEntities(text, emptyList())
        }
        // Pending files, layouts and schedules stay keyed by id across switches; selection,
        // spoilers, reply targets and the background do not.
        conversationId = id
        selected.clear()
        revealedSpoilers.clear()
        reply = null; quote = ""; supplement = null
        messageBackground = null
        submitting = false
        // Rows are built per conversation, so cache and column start empty.
        rowCache.clear()
        rows.clear()
        column.removeAll()
        // Reset so the next ad shown here reports its impression again.
        adKey = null
        activeAudio?.stopPlayback(); activeAudio = null
        id?.let(::bindDraft)
        composerFingerprint = ""
        // The next history render scrolls to the end, and top-of-history loads wait for it.
        historyPositioned = false
    }

    /** A different account drops every pending file, preview and the editor built for the old one. */
    private fun resetAccountState() {
        // Files the app created for the old account are deleted from disk, with their draft
        // folders.
        generatedFiles.forEach(::deleteGenerated)
        generatedFiles.clear()
        pendingFiles.clear()
        pendingPresentations.clear()
        pendingSpoilers.clear()
        pendingLayouts.clear()
        scheduledAt.clear()
        // Images are flushed before the map is cleared so their pixel memory is released.
        pendingFilePreviews.values.forEach { it.image.flush() }
        pendingFilePreviews.clear()
        // Last, so the editor, draft binding and history are cleared after the per-path data.
        switchConversation(null)
    }

    /**
     * Rebuilt on each call from live state; AttachmentFlow reads it through a function reference,
     * so it always sees the current count and text.
     */
    internal fun attachmentContext() = AttachmentContext(
        count = pendingFiles[conversationId].orEmpty().size,
        text = editor?.text.orEmpty(),
        supplement = supplement != null,
        videoNote = pendingFiles[conversationId].orEmpty().any { pendingPresentations[it.absolutePath] == "video_note" },
        canPost = canCompose(),
        scheduledAt = conversationId?.let(scheduledAt::get),
    )

    internal fun chooseAttachments() {
        if (!canCompose()) return
        // An open flow is brought forward instead of opening a second one.
        flow?.let { it.open(); return }
        // The target is captured so callbacks send to the chat the flow was opened in, and
        // isDestinationCurrent refuses once another chat is open.
        val target = conversationId ?: return
        val parent = editor ?: return
        flow = AttachmentFlow(
            parent = parent,
            controller = controller,
            context = ::attachmentContext,
            isDestinationCurrent = { isDisplayable && conversationId == target && canCompose() },
            onFiles = { files, presentation, generated -> addPendingFiles(files, presentation, generated) },
            onVoice = { file, done -> sendSeparately(target, listOf(file), done = done) },
            onVideoNote = { file, caption, done ->
                sendSeparately(target, listOf(file), caption, mapOf(file.absolutePath to "video_note"), done = done)
            },
            onPoll = { poll, done -> sendSeparately(target, emptyList(), poll = poll, done = done) },
            onSchedule = { value ->
                if (value == null) scheduledAt.remove(target) else scheduledAt[target] = value
                rebuildCurrentComposer()
            },
            onClosed = { flow = null; editor?.requestFocusInWindow() },
        ).also { it.open() }
    }

    private fun addPendingFiles(files: List<File>, presentation: String, temporary: Boolean): Boolean {
        val id = conversationId ?: return false
        // The check names "ПалКруг" for video notes and "Файл" otherwise; a problem is shown and
        // nothing is added.
        attachmentContext().problem(if (presentation == "video_note") "ПалКруг" else "Файл")?.let {
            controller.showNotice(it)
            return false
        }
        val pending = pendingFiles.getOrPut(id) { mutableListOf() }
        // selectAttachmentFiles returns the full new list and any problem; the pending list is
        // replaced by that list.
        val result = selectAttachmentFiles(pending, files)
        result.problem?.let(controller::showNotice)
        // Example: pending [a] and new files [a, b] giving [a, b] makes b the only added file, so
        // only b gets a presentation or the generated flag.
        val added = result.files.filterNot(pending::contains)
        pending.clear()
        pending += result.files
        if (temporary) generatedFiles += added
        added.forEach { pendingPresentations[it.absolutePath] = presentation }
        rebuildCurrentComposer()
        // True only when at least one new file was added.
        return added.isNotEmpty()
    }

    private fun removePendingFile(id: String, file: File) {
        pendingFiles[id]?.remove(file)
        val key = file.absolutePath
        pendingPresentations.remove(key)
        pendingSpoilers.remove(key)
        pendingFilePreviews.remove(key)?.image?.flush()
        // A file the app created is also deleted from disk.
        if (generatedFiles.remove(file)) deleteGenerated(file)
        rebuildCurrentComposer()
    }

    /** Drops the files that went out with a message, keeping any added to the conversation since. */
    private fun clearPending(id: String, sent: List<File>) {
        // Only the sent files go: a file added while the message was uploading stays pending.
        pendingFiles[id]?.removeAll(sent)
        // An emptied list is removed so the map holds only conversations with files.
        if (pendingFiles[id].isNullOrEmpty()) pendingFiles.remove(id)
        sent.forEach { file ->
            val key = file.absolutePath
            pendingPresentations.remove(key)
            pendingSpoilers.remove(key)
            pendingFilePreviews.remove(key)?.image?.flush()
            if (generatedFiles.remove(file)) deleteGenerated(file)
        }
        // Layout and schedule reset even if later files remain.
        pendingLayouts.remove(id)
        scheduledAt.remove(id)
    }

    private fun deleteGenerated(file: File) {
        file.delete()
        // The parent folder is removed only when named with the ".draft-" prefix, and File.delete
        // leaves a folder that still holds files in place.
        file.parentFile?.takeIf { it.name.startsWith(".draft-") }?.delete()
    }

    internal fun chooseMessageBackground() {
        if (!canCompose()) return
        // The picker's result is refused once the conversation switched or the pane was suspended.
        val scope = scopeRevision
        showMessageBackgroundPicker(
            this,
            controller,
            messageBackground?.id,
            messageBackground,
            { canCompose() && scope == scopeRevision },
        ) { value ->
            binding?.captureForSend()
            messageBackground = value
            rebuildCurrentComposer()
        }
    }

    internal fun createDraftSelectionMenu(): JPopupMenu {
        // Without an editor an empty menu is returned.
        val text = editor ?: return JPopupMenu()
        val scope = scopeRevision
        return messageTextSelectionMenu(
            text,
            { canCompose() && scope == scopeRevision },
            ::applyDraftFormat,
            ::chooseMessageBackground,
            controller::showNotice,
        )
    }

    internal fun applyDraftFormat(type: String, value: String?) {
        val text = editor ?: return
        // Without a selection nothing changes.
        if (!canCompose() || text.selectionStart == text.selectionEnd) return
        val start = text.selectionStart
        val end = text.selectionEnd
        // Entities are recomputed for the whole text, then the same range is selected again so
        // further formats apply to it.
        applyTextEntities(text, updatedTextEntities(extractTextEntities(text), text.text.length, start, end, type, value))
        text.select(start, end)
    }

    /** Rebuilds the tiles, background bar and status line when what they show has changed. */
    internal fun rebuildCurrentComposer() {
        val id = conversationId
        val value = conversation
        val files = id?.let { pendingFiles[it] }.orEmpty().toList()
        // The controller is asked only for chats with slow mode; others count 0.
        val remaining = value?.takeIf { it.slowModeSeconds > 0 || it.slowModeDeadlineMs > 0 }
            ?.let(controller::slowModeRemaining) ?: 0
        val state = snapshot
        // Joined into one string; any change rebuilds the tiles, bars and status, and an equal
        // value returns early so unchanged renders skip the layout work.
        val fingerprint = listOf(
            id, value?.canPost, value?.blocked, submitting, state?.sendingMessage, state?.uploadProgress,
            files.map { it.absolutePath }, files.map { pendingPresentations[it.absolutePath] },
            files.map { it.absolutePath in pendingSpoilers }, files.map { it.absolutePath in pendingFilePreviews },
            id?.let(pendingLayouts::get), id?.let(scheduledAt::get), messageBackground?.id, remaining,
        ).joinToString("|")
        if (fingerprint == composerFingerprint) return
        composerFingerprint = fingerprint
        previews.removeAll()
        if (id != null) files.forEach { file ->
            val key = file.absolutePath
            // Previews are loaded only for image and video extensions, one worker per path.
            val visual = file.extension.lowercase().let { it in DRAFT_IMAGE_EXTENSIONS || it in DRAFT_VIDEO_EXTENSIONS }
            if (visual && key !in pendingFilePreviews && pendingPreviewLoads.add(key)) {
                PendingFilePreviewWorker(file, this, key, id).execute()
            }
            previews.add(DraftAttachmentTile(
                file = file,
                preview = pendingFilePreviews[key],
                hidden = key in pendingSpoilers,
                presentation = pendingPresentations[key] ?: "standard",
                onOpen = { openLocalMediaPreview(this, file) },
                onToggleHidden = {
                    if (!submitting) {
                        // Spoiler toggles and removals are ignored while a send is in flight.
                        if (!pendingSpoilers.add(key)) pendingSpoilers.remove(key)
                        rebuildCurrentComposer()
                    }
                },
                onRemove = { if (!submitting) removePendingFile(id, file) },
            ))
        }
        // The layout toggle appears only for more than one file; grid is the default.
        if (id != null && files.size > 1) previews.add(DraftMediaLayoutToggle(pendingLayouts[id] ?: "grid") {
            if (!submitting) pendingLayouts[id] = it
        })
        previewScroll.isVisible = files.isNotEmpty()
        renderBackgroundBar()
        // The first match wins: posting closed, chat blocked, upload progress, sending, slow-mode
        // countdown, slow-mode rule, then the schedule.
        status.text = when {
            value != null && !value.canPost -> "Отправка сообщений в этом чате недоступна"
            value?.blocked == true -> "Чат заблокирован"
            state?.uploadProgress != null -> state.uploadProgress
            submitting || state?.sendingMessage == true -> "Отправляем…"
            remaining > 0 -> "Медленный режим: следующее сообщение через $remaining с"
            value != null && value.slowModeSeconds > 0 -> "Медленный режим: одно сообщение в ${value.slowModeSeconds} с"
            else -> id?.let(scheduledAt::get)?.let { "Отправка запланирована на " + formatSchedule(it) }.orEmpty()
        }
        status.isVisible = status.text.isNotBlank()
        // Runs only while a wait remains and the pane is not suspended.
        if (remaining > 0 && !suspended) slowModeTimer.start() else slowModeTimer.stop()
        // The editor stays editable while sending; only posting rights and blocking lock it.
        editor?.isEditable = value?.canPost == true && value.blocked != true
        refreshSendAvailability()
        previews.revalidate(); previews.repaint()
        footer.revalidate(); footer.repaint()
    }

    private fun formatSchedule(value: String) = runCatching {
        // A value that does not parse as an instant is shown as stored.
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").format(Instant.parse(value).atZone(ZoneId.systemDefault()))
    }.getOrDefault(value)

    private fun renderBackgroundBar() {
        backgroundBar.removeAll()
        messageBackground?.let { value ->
            backgroundBar.add(rawLabel("Подложка: ${value.name}", 11, PalColors.BLUE, true), BorderLayout.CENTER)
            backgroundBar.add(flatButton("Убрать") {
                // Removing the background is ignored once composing is not possible.
                if (canCompose()) {
                    messageBackground = null
                    rebuildCurrentComposer()
                }
            }, BorderLayout.EAST)
        }
        backgroundBar.isVisible = messageBackground != null
        backgroundBar.revalidate(); backgroundBar.repaint()
    }

    private fun refreshSendAvailability() {
        val field = composerField ?: return
        val hasContent = editor?.text?.isNotBlank() == true || pendingFiles[conversationId].orEmpty().isNotEmpty()
        field.attach.isEnabled = canCompose()
        // Send needs text that is not blank or at least one pending file; attach needs only
        // canCompose.
        field.send.isEnabled = canCompose() && hasContent
        field.refreshAvailability()
    }

    private fun send() {
        val value = conversation ?: return
        val text = editor ?: return
        if (!canCompose()) return
        // Files are copied so later changes to the pending list do not alter what was handed over.
        val files = pendingFiles[value.id].orEmpty().toList()
        if (text.text.isBlank() && files.isEmpty()) return
        val owner = binding
        // The draft is captured before the editor is emptied, so afterQueued can clear the stored
        // draft even after a switch.
        val submission = owner?.captureForSend()
        // Presentations and spoilers are filtered to this message's paths, since the maps hold
        // files of all conversations.
        val paths = files.mapTo(linkedSetOf()) { it.absolutePath }
        val sentBackground = messageBackground
        val sentText = text.text
        val sentEntities = extractTextEntities(text)
        // Set first so a second click cannot send the same draft while the controller works.
        submitting = true
        rebuildCurrentComposer()
        val accepted = controller.sendMessage(
            sentText,
            files,
            replyTo = reply,
            documentPresentations = pendingPresentations.filterKeys(paths::contains),
            spoilerMediaIds = pendingSpoilers.filterTo(linkedSetOf(), paths::contains),
            mediaLayout = pendingLayouts[value.id] ?: "grid",
            entities = sentEntities,
            textBackgroundId = sentBackground?.id,
            targetConversation = value,
            quotedText = quote,
            supplement = supplement,
            scheduledAt = scheduledAt[value.id],
            onNotQueued = {
                submitting = false
                // A message that was not queued after all goes back into the emptied composer.
                if (text.text.isEmpty() && conversationId == value.id) {
                    // Formatting comes back with the text; text typed in the meantime is never
                    // overwritten.
                    text.text = sentText
                    applyTextEntities(text, sentEntities)
                }
                composerFingerprint = ""
                rebuildCurrentComposer()
            },
            afterQueued = {
                submitting = false
                clearPending(value.id, files)
                // A binding closed by a conversation switch still clears the stored draft.
                submission?.let { owner?.submitted(it) }
                if (conversationId == value.id) {
                    // The targets are cleared only if the same chat is still open, and the
                    // background only if it was not changed since the send.
                    reply = null; quote = ""; supplement = null
                    if (messageBackground == sentBackground) messageBackground = null
                    renderActionBar()
                }
                composerFingerprint = ""
                rebuildCurrentComposer()
                SwingUtilities.invokeLater { history.verticalScrollBar.let { it.value = it.maximum } }
            },
        )
        // A refusal at once leaves the editor's text in place; otherwise the text leaves now and
        // onNotQueued may restore it.
        if (!accepted) {
            submitting = false
            composerFingerprint = ""
            rebuildCurrentComposer()
        } else {
            // What was sent leaves the composer now; what is typed next is the next message.
            text.text = ""
            applyTextEntities(text, emptyList())
        }
    }

    /** Voice, circle and poll go out on their own, leaving the composer's draft in place. */
    private fun sendSeparately(
        target: String,
        files: List<File>,
        caption: String = "",
        presentations: Map<String, String> = emptyMap(),
        poll: PalPollDraft? = null,
        done: (Boolean) -> Unit,
    ) {
        // Reports false at once when the target is no longer open or composing is not possible.
        val value = conversation?.takeIf { it.id == target && canCompose() } ?: return done(false)
        // A refusal can arrive both through onNotQueued and the returned false; done runs once.
        var finished = false
        fun finish(sent: Boolean) {
            submitting = false
            composerFingerprint = ""
            rebuildCurrentComposer()
            if (!finished) {
                finished = true
                done(sent)
            }
        }
        submitting = true
        rebuildCurrentComposer()
        // Only the caption, files, presentations and poll go out, with no reply, quote, entities
        // or schedule, and the composer's text and pending files stay; after queueing the files
        // are deleted from disk.
        val accepted = controller.sendMessage(
            caption,
            files,
            documentPresentations = presentations,
            poll = poll,
            targetConversation = value,
            onNotQueued = { finish(false) },
            afterQueued = {
                files.forEach(::deleteGenerated)
                finish(true)
            },
        )
        // A refusal reported both ways still calls done once, thanks to finished.
        if (!accepted) finish(false)
    }

    override fun removeNotify() {
        // Leaving the component tree suspends the pane, ending players, flows and timers.
        suspendInteraction()
        super.removeNotify()
    }
}
