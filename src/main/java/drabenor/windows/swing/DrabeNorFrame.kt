/*
 * The main window picks one of four cards (startup, login, session recovery, app) for each
 * DesktopSnapshot that the controller pushes to render, and floats a toast above them for errors,
 * notices and call errors. The same render pass also drives system notifications, the call dialog
 * or squad safety-warning dialog, device-approval prompts and queued deep links. Most of these
 * remember the last id or key they acted on, so a value that persists across snapshots is handled
 * once. exitApplication tears everything down in a fixed order behind a one-shot flag. The
 * top-level helpers build avatar icons, media glyphs and labels, size and count strings, and
 * listeners that other panels share.
 */
package drabenor.windows.swing

import java.awt.CardLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.event.ActionEvent
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import drabenor.windows.DrabeNorDeepLink
import drabenor.windows.parseDrabeNorDeepLink
import drabenor.windows.calls.DesktopCallPhase
import drabenor.windows.calls.DesktopCallSnapshot
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.model.PalMessageReference
import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopDeviceApprovalPrompt
import drabenor.windows.state.DesktopNotification
import drabenor.windows.state.DesktopSnapshot
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import kotlin.math.min
import javax.swing.AbstractButton
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JScrollPane
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalStore
import drabenor.windows.model.PalUser
import drabenor.windows.model.isAudioMedia
import drabenor.windows.model.isPalVideoNote

/**
 * Holds the controller subscription for its whole life; only exitApplication closes it, so a frame
 * that is merely hidden keeps receiving snapshots and notifications.
 */
internal class DrabeNorFrame(private val controller: DesktopController) : JFrame("") {
    private val cards = CardLayout()
    private val root = JPanel(cards)
    private val startup = StartupPanel()
    private val login = LoginPanel(controller)
    private val recovery = SessionRecoveryPanel(controller)
    private val app = AppPanel(controller)
    private val toast = ToastPane()
    private val automaticUpdates = WindowsAutoUpdateMonitor(this)
    private val subscription: AutoCloseable
    /**
     * Last toast key per channel, compared with each new snapshot so a message that stays set
     * across several renders is toasted only once.
     */
    private var lastError: String? = null
    private var lastNotice: String? = null
    private var lastCallError: String? = null
    private var callDialog: DesktopCallDialog? = null
    private var squadWarningDialog: JDialog? = null
    /**
     * Call id and safety-warning id of the open warning dialog; a different pair replaces the
     * dialog and null closes it.
     */
    private var squadWarningKey: Pair<String, String>? = null
    /**
     * Latest call snapshot seen by renderCall; activateWindow replays it so that a call held back
     * as a system notification becomes a visible dialog.
     */
    internal var lastCallSnapshot: DesktopCallSnapshot = DesktopCallSnapshot()
    private var lastNotificationId: String? = null
    private var lastIncomingDeviceApprovalPrompt: DesktopDeviceApprovalPrompt? = null
    private val systemNotifications: WindowsNotificationManager
    private var shuttingDown = false
    /**
     * Deep link waiting for a signed-in session; a newer link overwrites it, and
     * processPendingDeepLink clears it when it dispatches.
     */
    private var pendingDeepLink: DrabeNorDeepLink? = null
    /**
     * Starts empty so the first showCard call always switches cards.
     */
    private var visibleCard = ""
    /**
     * Set once the language dialog has been scheduled, so it is offered at most once per frame
     * even when the login card renders many times.
     */
    private var languageOffered = false

    init {
        defaultCloseOperation = DO_NOTHING_ON_CLOSE
        isResizable = true

        // Sizes are clamped to the usable desktop area; with 1366x728 usable, the window opens at
        // 1280x728 and its minimum is 980x650.
        val workArea = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        minimumSize = Dimension(minOf(980, workArea.width), minOf(650, workArea.height))
        size = Dimension(minOf(1280, workArea.width), minOf(820, workArea.height))
        setLocationRelativeTo(null)
        // One logo per icon size; the last and largest (256) is also handed to the notification
        // manager as its image.
        val applicationIcons = listOf(16, 24, 32, 48, 64, 128, 256)
            .map { loadLogo(it).image }
        iconImages = applicationIcons
        // Every callback posts its work to the EDT with invokeLater, so Swing and the controller
        // are touched only there, whatever thread the notification manager calls from.
        systemNotifications = WindowsNotificationManager(
            image = applicationIcons.last(),
            onActivate = { notification ->
                SwingUtilities.invokeLater {
                    activateWindow()
                    notification?.let { openNotification(it) }
                }
            },
            onAcceptCall = { callId ->
                SwingUtilities.invokeLater { controller.acceptIncomingCall(callId) }
            },
            onRejectCall = { callId ->
                SwingUtilities.invokeLater { controller.rejectIncomingCall(callId) }
            },
            onExit = {
                SwingUtilities.invokeLater { exitApplication() }
            },
        )
        // These card names must match the strings that render passes to showCard.
        root.add(startup, "startup")
        root.add(login, "login")
        root.add(recovery, "recovery")
        root.add(app, "app")
        contentPane = root

        // WHEN_IN_FOCUSED_WINDOW makes Ctrl+K work whichever child has focus; the search dialog
        // opens only when the app panel could not focus its own root search field.
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_K, InputEvent.CTRL_DOWN_MASK), "global-search")
        root.actionMap.put("global-search", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                if (controller.isSignedIn && !app.focusRootSearch()) {
                    showGlobalSearchDialog(this@DrabeNorFrame, controller)
                }
            }
        })
        // The position in navigationOrder picks the key and the ordinal only names the action, so
        // the third entry in the order is reached with Ctrl+3 whatever its ordinal.
        RootDestination.navigationOrder.forEachIndexed { index, destination ->
            val actionKey = "main-section-${destination.ordinal}"
            root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_1 + index, InputEvent.CTRL_DOWN_MASK), actionKey)
            root.actionMap.put(actionKey, object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent) {
                    if (controller.isSignedIn) controller.selectDestination(destination)
                }
            })
        }

        // The popup layer keeps the toast above every card (passed as the layer object: the Int
        // overload would take it for an index and leave the toast where the cards paint over it).
        layeredPane.add(toast, JLayeredPane.POPUP_LAYER as Any)
        // The toast has no layout manager in the layered pane, so it has to be placed again
        // whenever the frame is resized or first shown.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                positionToast()
            }

            override fun componentShown(e: ComponentEvent) {
                positionToast()
            }
        })

        // render is the controller listener and checks that it runs on the EDT, so the controller
        // must deliver snapshots on that thread.
        subscription = controller.addListener(::render)
        // Because of DO_NOTHING_ON_CLOSE this listener decides what closing means: with system
        // notifications available and a session active the window is only hidden and a hint is
        // shown, otherwise the application exits.
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                if (systemNotifications.available && controller.isSignedIn) {
                    isVisible = false
                    systemNotifications.showBackgroundHint()
                } else {
                    exitApplication()
                }
            }
        })
        DesktopI18n.localize(this)
    }

    fun startAutomaticUpdates() {
        automaticUpdates.start()
    }

    /**
     * Does nothing once signed in; otherwise brings the window up and moves focus into the login
     * card.
     */
    internal fun focusSignIn() {
        if (controller.isSignedIn) return
        activateWindow()
        login.focusSignIn()
    }

    fun activateWindow() {
        // Only the ICONIFIED bit is cleared, so a window that was maximized before it was
        // minimized comes back maximized.
        if (extendedState and Frame.ICONIFIED != 0) extendedState = extendedState and Frame.ICONIFIED.inv()
        isVisible = true
        toFront()
        requestFocus()
        // forceVisible makes renderCall open the call dialog even for an incoming call it would
        // otherwise have left as a system notification.
        if (lastCallSnapshot.state != null) renderCall(lastCallSnapshot, forceVisible = true)
    }

    fun handleExternalRequest(value: String) {
        // An unparseable value returns here and leaves any pending link in place; a link that
        // arrives while signed out waits until render sees a session.
        pendingDeepLink = parseDrabeNorDeepLink(value) ?: return
        activateWindow()
        processPendingDeepLink()
    }

    private fun exitApplication() {
        // The flag makes teardown run once even if both the notification exit action and a window
        // close trigger it.
        if (shuttingDown) return
        shuttingDown = true
        automaticUpdates.close()
        // The listener is detached before the controller is closed, so render is not reached
        // through this subscription during controller shutdown.
        subscription.close()
        systemNotifications.close()
        callDialog?.dispose()
        closeNativeLiveAudioRoom()
        controller.close()
        dispose()
    }

    /**
     * Gives callers outside the class the same guarded teardown as a user exit.
     */
    internal fun exitForInstaller() {
        exitApplication()
    }

    /**
     * The branch order matters: initializing wins, then a stored session without a live one goes
     * to recovery rather than login, and only a live session shows the app.
     */
    internal fun render(snapshot: DesktopSnapshot) {
        check(SwingUtilities.isEventDispatchThread()) { "UI must update on EDT" }
        when {
            snapshot.initializing -> {
                startup.render(snapshot)
                showCard("startup")
            }
            snapshot.session == null && snapshot.hasStoredSession -> {
                recovery.render(snapshot)
                showCard("recovery")
            }
            snapshot.session == null -> {
                login.render(snapshot)
                showCard("login")
                // Предложить выбор языка один раз, пока он не задан и открыто окно входа.
                if (!languageOffered && !DesktopI18n.hasSelection) {
                    languageOffered = true
                    // Deferred and re-checked because the visible card or the language selection
                    // can change before the posted task runs.
                    SwingUtilities.invokeLater {
                        if (isShowing && visibleCard == "login" && !DesktopI18n.hasSelection) {
                            showLanguageDialog(login)
                        }
                    }
                }
            }
            else -> {
                app.render(snapshot)
                showCard("app")
            }
        }
        // The story preview is consumed, so a single request opens a single preview.
        controller.consumeStoryPreview()?.let { story -> openStoryPreview(this, controller, story) }
        // Trace: error "X" arrives, so the toast shows and clearMessages empties it; the next
        // snapshot carries null, which resets lastError, so a later "X" is toasted again.
        transientMessageState(snapshot.errorMessage, lastError).also {
            lastError = it.key
            if (it.shouldShow) {
                toast.show(requireNotNull(it.key), PalColors.DANGER)
                positionToast()
                controller.clearMessages()
            }
        }
        transientMessageState(snapshot.noticeMessage, lastNotice).also {
            lastNotice = it.key
            if (it.shouldShow) {
                toast.show(requireNotNull(it.key), PalColors.BLUE)
                positionToast()
                controller.clearMessages()
            }
        }
        // Runs after the card switch and toasts so that call and approval dialogs are raised above
        // the current card.
        renderNotification(snapshot)
        renderCall(snapshot)
        renderIncomingDeviceApproval(snapshot)
        if (snapshot.session != null && pendingDeepLink != null) {
            // Posted instead of run inline so the link opens after this render pass has finished.
            SwingUtilities.invokeLater { processPendingDeepLink() }
        }
    }

    private fun processPendingDeepLink() {
        if (!controller.isSignedIn) return
        val link = pendingDeepLink ?: return
        // Cleared before dispatch so the link runs once even if its handler causes another render
        // that sees a session.
        pendingDeepLink = null
        when (link) {
            is DrabeNorDeepLink.CallInvitation -> controller.openCallInvitation(link.invitation)
            is DrabeNorDeepLink.Invitation -> showConversationInvitationPreview(this, controller, link.invitation)
            is DrabeNorDeepLink.Conversation -> controller.openConversationLink(link.conversationId)
            is DrabeNorDeepLink.Message -> openMessageSourceLink(this, controller, link.reference)
            is DrabeNorDeepLink.Store -> controller.openStoreLink(link.storeId)
            is DrabeNorDeepLink.PublicHandle -> openPublicProfileLink(this, controller, link.handle)
            is DrabeNorDeepLink.Live -> openArkLiveLink(this, controller, link.sessionId)
            is DrabeNorDeepLink.PaymentReturn -> openArkPaymentReturn(this, controller, link.orderId)
            DrabeNorDeepLink.TariffReturn -> showTariffsDialog(this, controller)
        }
    }

    private fun renderNotification(snapshot: DesktopSnapshot) {
        val currentUserId = snapshot.session?.user?.id
        // The mention account is refreshed on every render, even when no new notification is
        // present, and it becomes null after sign-out.
        systemNotifications.retainMentionAccount(currentUserId)
        val notification = snapshot.notification ?: return
        // Deduplicated by id, so a notification that stays in successive snapshots is shown only
        // once.
        if (notification.id == lastNotificationId) return
        lastNotificationId = notification.id
        val settings = DesktopNotificationSettings.load()
        if (!settings.allows(notification.kind)) return
        // Suppressed only when the focused window already shows that conversation's main timeline;
        // thread replies and proposal-queue notifications are still shown.
        val openTarget = isVisible && isActive &&
            notification.conversationId != null &&
            app.isConversationShowing(notification.conversationId) &&
            notification.threadRootMessageId == null &&
            !notification.openProposalQueue
        if (openTarget) return
        systemNotifications.show(
            if (settings.showPreview) notification
            else notification.copy(preview = "Откройте ПалКонт, чтобы посмотреть"),
        )
    }

    private fun renderIncomingDeviceApproval(snapshot: DesktopSnapshot) {
        val request = snapshot.incomingDeviceApproval
        if (request == null) {
            // Forgetting the last prompt when no request is pending lets an identical later
            // request show a dialog again.
            lastIncomingDeviceApprovalPrompt = null
            return
        }
        val prompt = controller.captureIncomingDeviceApproval() ?: return
        // The captured prompt has to belong to the request in this snapshot; otherwise nothing is
        // shown.
        if (prompt.approval != request) return
        // Не показывать диалог повторно, пока прежний запрос ещё актуален.
        lastIncomingDeviceApprovalPrompt?.let { shown ->
            if (controller.isIncomingDeviceApprovalCurrent(shown)) return
        }
        lastIncomingDeviceApprovalPrompt = prompt
        SwingUtilities.invokeLater {
            // Checked again after the deferral, since the frame may have been disposed or the
            // request answered in the meantime.
            if (!isDisplayable || !controller.isIncomingDeviceApprovalCurrent(prompt)) return@invokeLater
            // The dialog is parented to an open secondary dialog when there is one; only when the
            // frame itself is the owner is it brought forward.
            val dialogOwner = secondaryDialogOwner(rootPane) ?: this
            if (dialogOwner === this) activateWindow()
            showIncomingDeviceApprovalDialog(dialogOwner, controller, prompt)
        }
    }

    private fun openNotification(notification: DesktopNotification) {
        // A mention opens only for the account it was addressed to and only when both the
        // conversation id and the message id are set; every other kind goes to the controller,
        // which may ask for a channel's proposal queue.
        if (notification.kind == "mention") {
            val currentUserId = controller.session?.user?.id
            if (currentUserId != notification.mentionedAccountId) return
            val conversationId = notification.conversationId ?: return
            val messageId = notification.messageId ?: return
            openMessageSourceLink(
                parent = this,
                controller = controller,
                reference = PalMessageReference(conversationId, messageId),
            )
            return
        }
        controller.openNotificationTarget(notification) { channel ->
            showChannelProposalQueue(this, controller, channel)
        }
    }

    private fun renderCall(snapshot: DesktopSnapshot) {
        renderCall(snapshot.call)
    }

    /**
     * Handles the squad safety-warning dialog first, then the call dialog or incoming-call
     * notification, then the call error toast.
     */
    private fun renderCall(call: DesktopCallSnapshot, forceVisible: Boolean = false) {
        lastCallSnapshot = call
        val state = call.state
        // A key exists only for a squad call with an id and non-blank warning text; for example
        // call "c1" with warning "w2" gives ("c1", "w2").
        val safetyWarningKey = state
            ?.takeIf { it.squadPalMaterialId != null }
            ?.let { active -> call.safetyWarningId?.takeIf { call.safetyWarning?.isNotBlank() == true }?.let { active.callId to it } }
        if (safetyWarningKey == null) {
            squadWarningDialog?.dispose()
            squadWarningDialog = null
            squadWarningKey = null
        } else if (safetyWarningKey != squadWarningKey) {
            squadWarningDialog?.dispose()
            squadWarningKey = safetyWarningKey
            val warning = secondaryDialog(this, "Предупреждение ПалКонт", 490, 330)
            warning.dialog.isModal = false
            warning.content.background = Color.WHITE
            warning.content.add(uiBodyText(call.safetyWarning.orEmpty(), 16, PalColors.DANGER))
            warning.content.add(primaryButton("Выйти из пала") {
                // Hangs up only if the user is still in the call the warning was raised for, since
                // the non-modal dialog can outlive that call.
                if (lastCallSnapshot.state?.callId == safetyWarningKey.first) controller.hangUpCall()
                warning.dispose()
            })
            warning.content.add(outlinedButton("Закрыть") { warning.dispose() })
            warning.dialog.addWindowListener(object : WindowAdapter() {
                override fun windowOpened(event: WindowEvent) {
                    // Reports the warning as displayed only after the dialog is really showing,
                    // and only if the call and the warning id are still current.
                    SwingUtilities.invokeLater {
                        if (warning.dialog.isShowing &&
                            lastCallSnapshot.state?.callId == safetyWarningKey.first &&
                            lastCallSnapshot.safetyWarningId == safetyWarningKey.second
                        ) {
                            controller.callWarningDisplayed(safetyWarningKey.first, safetyWarningKey.second)
                        }
                    }
                }
            })
            squadWarningDialog = warning.dialog
            warning.open()
        }
        if (state?.squadPalMaterialId != null) {
            // Для звонка в скваде отдельное окно звонка не нужно.
            callDialog?.dispose()
            callDialog = null
        } else if (state != null) {
            // A ringing incoming call that did not come from an invitation link goes to a system
            // notification while the window is hidden or unfocused, unless forceVisible is set.
            val background = state.incoming &&
                !state.fromInvitationLink &&
                state.phase == DesktopCallPhase.INCOMING &&
                !forceVisible &&
                (!isVisible || !isActive)
            if (background) {
                // When calls are disabled in the settings, any existing call notification is
                // cleared instead of a new one being shown.
                if (DesktopNotificationSettings.load().allowsCalls) {
                    systemNotifications.showIncomingCall(state)
                } else {
                    systemNotifications.clearIncomingCall(state.callId)
                }
            } else {
                systemNotifications.clearIncomingCall(state.callId)
                (callDialog ?: DesktopCallDialog(this, controller).also { callDialog = it }).render(call)
            }
        } else {
            // With no call state, all incoming-call notifications are cleared and the dialog is
            // dropped.
            systemNotifications.clearIncomingCall()
            callDialog?.dispose()
            callDialog = null
        }
        // A call error is toasted once and then cleared in the controller; a blank error resets
        // the memory so the same text can be shown again later.
        if (!call.error.isNullOrBlank() && call.error != lastCallError) {
            lastCallError = call.error
            toast.show(call.error, PalColors.DANGER)
            positionToast()
            controller.clearCallError()
        } else if (call.error.isNullOrBlank()) {
            lastCallError = null
        }
    }

    private fun showCard(name: String) {
        // Skipping an unchanged card avoids a revalidate and repaint on every snapshot.
        if (visibleCard == name) return
        visibleCard = name
        cards.show(root, name)
        root.revalidate()
        root.repaint()
    }

    private fun positionToast() {
        // Returns early before the pane is laid out. Example: a 800x600 pane and a toast
        // preferring 900x20 gives width 752, height 28, x 24, y 548.
        if (layeredPane.width <= 0 || layeredPane.height <= 0) return
        val width = toast.preferredSize.width.coerceAtMost((layeredPane.width - 48).coerceAtLeast(120))
        val height = toast.preferredSize.height.coerceAtLeast(28)
        toast.setBounds(
            ((layeredPane.width - width) / 2).coerceAtLeast(0),
            (layeredPane.height - height - 24).coerceAtLeast(0),
            width,
            height,
        )
    }
}

/**
 * A blank message counts as none; previous "A" with message "A" gives ("A", false), and "  " gives
 * (null, false), which clears the memory.
 */
internal fun transientMessageState(message: String?, previousKey: String?): TransientMessageState {
    val key = message?.ifBlank { null }
    return TransientMessageState(key, key != null && key != previousKey)
}

/**
 * The when has no else branch, so a new RootDestination will not compile until it is given a glyph
 * here.
 */
internal fun RootDestination.glyph(): Glyph = when (this) {
    RootDestination.CHATS -> Glyph.PAL_MESSAGE
    RootDestination.CHANNELS -> Glyph.PODCASTS
    RootDestination.STORES -> Glyph.STORE_OUTLINED
    RootDestination.BLOGS -> Glyph.SQUAD
    RootDestination.MEDIA -> Glyph.SMART_DISPLAY
}

/**
 * The bubble is painted for zero or several attachments; a single video note or a standalone audio
 * message is drawn without it.
 */
internal fun shouldPaintMessageBubble(message: PalMessage): Boolean {
    val attachment = message.attachments.singleOrNull() ?: return true
    if (attachment.isPalVideoNote()) return false
    return !isStandaloneAudioMessage(message)
}

internal fun isStandaloneAudioMessage(message: PalMessage): Boolean {
    // Audio counts as standalone only when it is the single available attachment and the message
    // has no text, poll, reply, quote or text background.
    val attachment = message.attachments.singleOrNull() ?: return false
    return attachment.isAudioMedia() &&
        attachment.available &&
        message.text.isBlank() &&
        message.poll == null &&
        message.replyTo == null &&
        message.sourceQuote == null &&
        message.textBackground == null
}

/**
 * Kinds are compared case-insensitively, so "Photo" maps like "photo"; any unknown kind falls back
 * to the file glyph.
 */
internal fun PalMediaItem.mediaGlyph(): Glyph = when (kind.lowercase()) {
    "video" -> Glyph.MOVIE
    "audio", "music" -> Glyph.MUSIC
    "image", "photo" -> Glyph.MEDIA
    else -> Glyph.FILE
}

/**
 * Photos, images, files, application kinds and any image/ MIME type get the open label; everything
 * else, such as video or audio, gets the play label.
 */
internal fun PalMediaItem.mediaOpenLabel(): String = when {
    kind.lowercase() in setOf("photo", "image", "file", "application") -> "Открыть"
    attachment.mimeType.startsWith("image/") -> "Открыть"
    else -> "Воспроизвести"
}

internal fun PalMediaItem.mediaAccent(): Color = when (mediaGlyph()) {
    Glyph.MOVIE -> PalColors.BLUE
    Glyph.MUSIC -> Color(0x6B46D8)
    Glyph.MEDIA -> PalColors.BLUE
    else -> PalColors.GREEN
}

internal fun PalMediaItem.formattedDuration(): String {
    // Example: 125 seconds gives "2:05"; minutes are not split into hours, so 3725 gives "62:05".
    val minutes = durationSeconds / 60
    val seconds = (durationSeconds % 60).toString().padStart(2, '0')
    return "$minutes:$seconds"
}

internal fun userAvatarIcon(
    controller: DesktopController,
    user: PalUser,
    size: Int,
    online: Boolean = user.online
): Icon {
    // An explicit male or female avatar key wins, compared case-insensitively; any other key falls
    // back to the user's gender.
    val avatarKey = when (user.avatar.key?.lowercase()) {
        "male" -> "male"
        "female" -> "female"
        else -> user.gender
    }
    return LiveAvatarIcon(size) {
        AvatarIcon(
            name = user.displayName,
            online = online,
            dimension = size,
            image = controller.userAvatarImage(user),
            defaultAvatarKey = avatarKey
        )
    }
}

/**
 * A direct chat with a known other user reuses that user's avatar and presence; otherwise a loaded
 * conversation image is used, then a glyph chosen by kind, then an initials avatar keyed by the
 * conversation id.
 */
internal fun conversationAvatarIcon(
    controller: DesktopController,
    conversation: PalConversation,
    size: Int
): Icon = conversation.otherUser?.takeIf { conversation.kind == "direct" }
    ?.let { user -> userAvatarIcon(controller, user, size) }
    ?: LiveAvatarIcon(size) {
        controller.conversationAvatarImage(conversation)?.let { image ->
            AvatarIcon(conversation.title, online = false, dimension = size, image = image)
        } ?: when (conversation.kind) {
            "favorites" -> CircleGlyphAvatarIcon(Glyph.BOOKMARK, Color(0xD6A313), size)
            "self" -> ResourceImageIcon("miniya_lion_avatar.png", size)
            "group" -> CircleGlyphAvatarIcon(Glyph.GROUP, PalColors.DEEP_BLUE, size)
            "channel" -> CircleGlyphAvatarIcon(Glyph.TAG, PalColors.GREEN, size)
            else -> AvatarIcon(
                name = conversation.title,
                online = false,
                dimension = size,
                defaultAvatarKey = "person:${conversation.id}"
            )
        }
    }

internal fun storeAvatarIcon(controller: DesktopController, store: PalStore, size: Int): Icon =
    LiveAvatarIcon(size) {
        AvatarIcon(
            name = store.name,
            dimension = size,
            image = controller.remoteImage("store-${store.id}-logo", store.logoUrl),
            defaultAvatarKey = "store:${store.id}"
        )
    }

internal fun blogAvatarIcon(controller: DesktopController, blog: PalBlog, size: Int): Icon =
    LiveAvatarIcon(size) {
        AvatarIcon(
            name = blog.title.trim().take(1).uppercase(),
            dimension = size,
            image = blog.avatar?.let(controller::attachmentPreviewImage),
            fallbackColor = parseHex(blog.accentHex)
        )
    }

internal fun mediaAvatarIcon(controller: DesktopController, item: PalMediaItem, size: Int): Icon =
    LiveAvatarIcon(size) {
        // The thumbnail is preferred; the attachment itself is used only when its MIME type is
        // image or video, and otherwise the kind glyph is drawn.
        val image = item.thumbnail?.let(controller::attachmentPreviewImage)
            ?: item.attachment.takeIf {
                it.mimeType.startsWith("image/") || it.mimeType.startsWith("video/")
            }?.let(controller::attachmentPreviewImage)
        if (image != null) {
            AvatarIcon(item.title, dimension = size, image = image)
        } else {
            CircleGlyphAvatarIcon(item.mediaGlyph(), item.mediaAccent(), size)
        }
    }

private fun scaledImageIcon(source: BufferedImage, maxWidth: Int, maxHeight: Int): ImageIcon {
    // Shrinks only, because the scale is capped at 1.0: 400x200 fitted into 100x100 gives scale
    // 0.25 and 100x50, and neither side drops below 1.
    val scale = min(1.0, min(maxWidth.toDouble() / source.width, maxHeight.toDouble() / source.height))
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    val g = scaled.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
    g.drawImage(source, 0, 0, width, height, null)
    g.dispose()
    return ImageIcon(scaled)
}

/**
 * Uses binary steps with one decimal, so 1536 bytes gives 1.5 in kilobytes; String.format uses the
 * default locale, so the decimal separator may be a comma.
 */
internal fun formatFileSize(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.1f ГБ".format(bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f МБ".format(bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.1f КБ".format(bytes / 1_024.0)
    else -> "$bytes Б"
}

// Picks the Russian plural form of the noun for the given count.
internal fun messageCountLabel(count: Int): String {
    // Negative counts clamp to 0; 11 to 14 are tested first, so 11 and 112 take the many-form
    // while 21 and 101 take the singular.
    val safe = count.coerceAtLeast(0)
    val noun = when {
        safe % 100 in 11..14 -> "сообщений"
        safe % 10 == 1 -> "сообщение"
        safe % 10 in 2..4 -> "сообщения"
        else -> "сообщений"
    }
    return "${formatCount(safe)} $noun"
}

/**
 * Recurses so that a click anywhere in a composite runs the action, but it skips buttons, text
 * components and scroll panes so they keep their own handling; only single left clicks that are
 * not popup triggers count, and children added later get no handler.
 */
internal fun installClickHandler(component: Component, action: () -> Unit) {
    component.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(event: MouseEvent) {
            if (SwingUtilities.isLeftMouseButton(event) && event.clickCount == 1 && !event.isPopupTrigger) {
                action()
            }
        }
    })
    component.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    if (component is Container) {
        component.components.forEach { child ->
            if (child !is AbstractButton && child !is JTextComponent && child !is JScrollPane) {
                installClickHandler(child, action)
            }
        }
    }
}

/**
 * All three document events, attribute changes included, run the same block.
 */
internal fun simpleDocumentListener(block: () -> Unit): DocumentListener = object : DocumentListener {
    override fun insertUpdate(event: DocumentEvent?) = block()
    override fun removeUpdate(event: DocumentEvent?) = block()
    override fun changedUpdate(event: DocumentEvent?) = block()
}
