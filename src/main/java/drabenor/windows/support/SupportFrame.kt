/*
 * Builds the multi-account support window: one DesktopController per account feeds snapshots into
 * a shared SupportWorkspace, and each snapshot updates a filtered inbox, the conversation panes,
 * the case card and the approvals panel. Conversation panes are swapped through a CardLayout keyed
 * by account handle. Connections start one at a time through startNextConnection,
 * SupportConnectionRecovery and a one-shot timer. The `rendering` flag keeps listeners quiet while
 * the code itself fills widgets. `displayedKey` and `noteDirty` track the note being edited, and
 * saveNote must succeed before selection changes, approvals, account removal or closing go ahead.
 */
package drabenor.windows.support

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.prefs.Preferences

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListModel
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.WindowConstants
import javax.swing.border.EmptyBorder
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import kotlin.math.min

import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot
import drabenor.windows.swing.ConversationDetailPane
import drabenor.windows.swing.Glyph
import drabenor.windows.swing.LineIcon
import drabenor.windows.swing.LoginPanel
import drabenor.windows.swing.PalColors
import drabenor.windows.swing.flatButton
import drabenor.windows.swing.label
import drabenor.windows.swing.loadLogo
import drabenor.windows.swing.palFont
import drabenor.windows.swing.primaryButton
import drabenor.windows.swing.rawWrapText
import drabenor.windows.swing.showProfileAvatarGallery

/**
 * `controllers` must hold exactly the accounts in `accountStore`, or init fails. The default
 * `controllerFactory` throws, so adding an account fails with that error unless a factory is
 * passed. `synthetic` changes the title, skips message-targeted history jumps and never opens
 * login windows.
 */
internal class SupportFrame(
    controllers: Map<SupportAccount, DesktopController>,
    caseStore: SupportCaseStore,
    private val synthetic: Boolean = false,
    private val accountStore: SupportAccountStore =
        SupportAccountStore(Preferences.userRoot().node("support/roster")),
    private val controllerFactory: (SupportAccount) -> DesktopController = {
        error("Добавление аккаунтов недоступно")
    },
    private val forgetSession: (SupportAccount) -> Unit = {},
) : JFrame(
    if (synthetic) {
        "ТехПоддержка — проверка на вымышленных данных"
    } else {
        "ТехПоддержка"
    },
) {
    // Mutable copy, because accounts are added and removed at runtime; the map passed in is left
    // untouched.
    private val controllers = controllers.toMutableMap()
    private val workspace = SupportWorkspace(caseStore)
    // Listener handles per account, closed when the account is fully removed or the window closes.
    private val subscriptions = LinkedHashMap<SupportAccount, AutoCloseable>()
    // Accounts whose logout is in progress; their snapshots are only checked for the busy flag to
    // clear (see onSnapshot).
    private val removing = LinkedHashSet<SupportAccount>()
    private var settingsDialog: SupportSettingsDialog? = null
    // Accounts that have been started at least once; startNextConnection starts the first stored
    // account missing from this set.
    private val started = LinkedHashSet<SupportAccount>()
    // The one account whose connection is currently coming up; while it is set, no other
    // connection is started.
    private var startingAccount: SupportAccount? = null
    private val connectionRecovery = SupportConnectionRecovery()
    // One-shot timer; its initial delay is reset from connectionRecovery each time before it
    // starts.
    private val recoveryTimer = Timer(1_000) { startNextConnection() }.apply { isRepeats = false }
    private val listModel = DefaultListModel<SupportCase>()
    private val inbox = JList(listModel)
    private val query = JTextField()
    // Item 0 is a plain string, so refreshList's `as? SupportAccount` gives null for it and no
    // account filter applies.
    private val profileFilter = JComboBox((listOf<Any>("Все аккаунты") + controllers.keys).toTypedArray())
    // Index 0 means all statuses; refreshList maps index i to entries[i - 1], so index 0 gives
    // getOrNull(-1) = null, and index 2 gives the second status.
    private val statusFilter = JComboBox(
        arrayOf("Все обращения") + SupportCaseStatus.entries.map(SupportCaseStatus::title),
    )
    // Cards are named by account handle, plus "empty" for the no-selection placeholder.
    private val cards = CardLayout()
    private val conversationHost = JPanel(cards)
    private val panes = controllers.mapValues { (_, controller) ->
        ConversationDetailPane(controller, false)
    }.toMutableMap()
    // The panel calls back into this frame to open, prepare and decide approvals.
    private val approvals = SupportApprovalPanel(
        ::openApproval,
        ::prepareApproval,
        ::decideApproval,
    )
    // Holds the case card panel built in init; it is placed into no split and becomes the content
    // pane of the case dialog each time it opens.
    private lateinit var caseDetailContent: JPanel
    private var caseDialog: JDialog? = null
    private val sender = label("Выберите обращение", 15, PalColors.INK, true)
    private val errorStatus = label("", 12, PalColors.DANGER)
    private val caseTitle = label("Карточка обращения", 16, PalColors.INK, true)
    private val caseStatus = JComboBox(SupportCaseStatus.entries.toTypedArray())
    private val note = JTextArea(9, 20).apply {
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
    }
    private val noteSave = flatButton("Сохранить заметку") { saveNote() }
    // Sets the selected case to ACTIVE with the stored note, not the text currently in the editor.
    private val take = primaryButton("Взять диалог") {
        workspace.selected?.let { key ->
            val current = workspace.state(key)
            changeStatus(key, SupportCaseStatus.ACTIVE, current.note)
        }
    }
    private val total = label("Подключите официальные аккаунты", 12, PalColors.MUTED)
    // True while refreshList or refreshDetails change widgets, so selection, note and status
    // listeners ignore their own updates.
    private var rendering = false
    // The case whose note is in the text area; refreshDetails reloads the note only when this
    // differs from the selection.
    private var displayedKey: SupportCaseKey? = null
    private var noteDirty = false
    // Set once the window is closed, so late snapshots and timer ticks do nothing.
    private var closed = false
    private val loginWindows = mutableMapOf<SupportAccount, JDialog>()

    init {
        // Fails construction with IllegalArgumentException when the given controllers and the
        // stored roster differ.
        require(controllers.keys == accountStore.accounts().toSet())
        // Closing is handled in windowClosing, so an unsaved note can cancel it.
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        iconImages = listOf(16, 24, 32, 48, 64, 128, 256).map { loadLogo(it).image }
        minimumSize = Dimension(1_100, 690)
        val availableBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        // Clamped to the usable screen area: on a 1280×800 work area this gives 1280×800 instead
        // of 1390×820.
        size = Dimension(min(1_390, availableBounds.width), min(820, availableBounds.height))
        setLocationRelativeTo(null)

        val root = JPanel(BorderLayout()).apply { background = PalColors.BACKGROUND }
        contentPane = root

        val leftPanel = JPanel(BorderLayout(0, 12)).apply {
            background = PalColors.SURFACE
            minimumSize = Dimension(260, 0)
            preferredSize = Dimension(290, 600)
            border = EmptyBorder(16, 14, 14, 12)
        }
        // Four equal rows: header, search field, account filter and status filter.
        val filters = JPanel(GridLayout(4, 1, 0, 9)).apply { isOpaque = false }
        val header = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(label("Обращения", 19, PalColors.INK, true), BorderLayout.CENTER)
            add(
                flatButton(icon = LineIcon(Glyph.SETTINGS, PalColors.MUTED, 22)) { openSettings() }.apply {
                    toolTipText = "Настройки аккаунтов"
                    accessibleContext.accessibleName = "Настройки аккаунтов"
                    preferredSize = Dimension(36, 32)
                },
                BorderLayout.EAST,
            )
        }
        filters.add(header)
        query.toolTipText = "Поиск по имени диалога или аккаунту"
        query.putClientProperty(
            "JTextField.placeholderText",
            "Найти обращение",
        )
        filters.add(query)
        filters.add(profileFilter)
        filters.add(statusFilter)
        leftPanel.add(filters, BorderLayout.NORTH)
        inbox.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // Fixed height, so the list does not measure the renderer per cell; 100 pixels fits its
        // three text rows.
        inbox.fixedCellHeight = 100
        inbox.background = PalColors.SURFACE
        inbox.cellRenderer = SupportCaseRenderer()
        val inboxPane = JScrollPane(inbox).apply {
            border = BorderFactory.createEmptyBorder()
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        }
        leftPanel.add(inboxPane, BorderLayout.CENTER)
        leftPanel.add(total, BorderLayout.SOUTH)

        conversationHost.background = PalColors.CHAT_BACKGROUND
        conversationHost.add(
            JPanel(GridBagLayout()).apply {
                background = PalColors.CHAT_BACKGROUND
                add(label("Выберите диалог слева", 20, PalColors.MUTED))
            },
            "empty",
        )
        // Each pane is registered under its handle, which select and addAccount later pass to
        // `cards.show`.
        panes.forEach { (account, pane) ->
            conversationHost.add(pane, account.handle)
        }

        val centerPanel = JPanel(BorderLayout()).apply { minimumSize = Dimension(490, 0) }
        val chatHeader = JPanel(BorderLayout()).apply {
            background = Color(0xEA, 0xF2, 0xFC)
            border = EmptyBorder(12, 17, 12, 17)
            add(sender, BorderLayout.CENTER)
            add(flatButton("Обращение ⋯") { showCaseMenu() }, BorderLayout.EAST)
        }
        centerPanel.add(chatHeader, BorderLayout.NORTH)
        centerPanel.add(conversationHost, BorderLayout.CENTER)
        errorStatus.border = EmptyBorder(4, 12, 6, 12)
        centerPanel.add(errorStatus, BorderLayout.SOUTH)

        // Карточка обращения показывается отдельным окном из меню обращения.
        val rightPanel = JPanel(BorderLayout()).apply {
            minimumSize = Dimension(225, 0)
            preferredSize = Dimension(255, 600)
            background = PalColors.SURFACE
            border = EmptyBorder(18, 15, 14, 15)
        }
        val caseHeader = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(caseTitle)
            add(Box.createVerticalStrut(20))
            add(label("Состояние", 12, PalColors.MUTED))
            add(Box.createVerticalStrut(7))
            caseStatus.maximumSize = Dimension(Int.MAX_VALUE, 35)
            caseStatus.alignmentX = Component.LEFT_ALIGNMENT
            add(caseStatus)
            add(Box.createVerticalStrut(15))
            take.maximumSize = Dimension(Int.MAX_VALUE, 40)
            take.alignmentX = Component.LEFT_ALIGNMENT
            add(take)
            add(Box.createVerticalStrut(25))
            add(label("Внутренняя заметка", 13, PalColors.INK, true))
            add(Box.createVerticalStrut(5))
            add(label("Абонент её не видит", 11, PalColors.MUTED))
            add(Box.createVerticalStrut(8))
            JScrollPane(note).apply {
                maximumSize = Dimension(Int.MAX_VALUE, 230)
                alignmentX = Component.LEFT_ALIGNMENT
            }.also { add(it) }
            add(Box.createVerticalStrut(8))
            noteSave.maximumSize = Dimension(Int.MAX_VALUE, 36)
            noteSave.alignmentX = Component.LEFT_ALIGNMENT
            add(noteSave)
            add(Box.createVerticalStrut(25))
            primaryButton("На согласование") {
                workspace.selected?.let(::prepareApproval)
            }.apply {
                maximumSize = Dimension(Int.MAX_VALUE, 40)
                alignmentX = Component.LEFT_ALIGNMENT
            }.also { add(it) }
            add(Box.createVerticalStrut(18))
            JTextArea(
                "Ассистент пока не подключён.\nОтветы отправляет оператор.",
            ).apply {
                isEditable = false
                lineWrap = true
                wrapStyleWord = true
                isOpaque = false
                font = palFont(12)
                foreground = PalColors.MUTED
                alignmentX = Component.LEFT_ALIGNMENT
                maximumSize = Dimension(Int.MAX_VALUE, 140)
            }.also { add(it) }
        }
        rightPanel.add(caseHeader, BorderLayout.NORTH)
        // The same panel instance is reused by every case dialog, so its fields keep their state
        // between openings.
        caseDetailContent = rightPanel

        // A resize weight of 1.0 gives all extra width to the chat; the outer split's 0.0 keeps
        // the inbox width fixed.
        val secondSplit = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, centerPanel, approvals).apply {
            resizeWeight = 1.0
            dividerSize = 5
            border = BorderFactory.createEmptyBorder()
        }
        val firstSplit = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, secondSplit).apply {
            resizeWeight = 0.0
            dividerLocation = 300
            dividerSize = 5
            border = BorderFactory.createEmptyBorder()
        }
        add(firstSplit, BorderLayout.CENTER)

        // Every filter change rebuilds the visible list.
        query.document.addDocumentListener(onDocumentChange { refreshList() })
        profileFilter.addActionListener { refreshList() }
        statusFilter.addActionListener { refreshList() }
        // Without the `rendering` check, refreshList restoring `selectedIndex` would call select
        // again.
        inbox.addListSelectionListener { event ->
            if (!event.valueIsAdjusting && !rendering) {
                inbox.selectedValue?.let { select(it.key) }
            }
        }
        // Only user typing marks the note dirty; refreshDetails writes `note.text` while
        // `rendering` is true.
        note.document.addDocumentListener(
            onDocumentChange {
                if (!rendering) {
                    noteDirty = true
                    noteSave.isEnabled = workspace.selected != null
                }
            },
        )
        // Setting `selectedItem` in refreshDetails fires this listener; `rendering` keeps that
        // from being stored as a manual status change.
        caseStatus.addActionListener {
            if (!rendering) {
                workspace.selected?.let { key ->
                    val current = workspace.state(key)
                    changeStatus(key, caseStatus.selectedItem as SupportCaseStatus, current.note)
                }
            }
        }
        // Each controller's snapshots are routed to onSnapshot with its account.
        controllers.forEach { (account, controller) -> subscribe(account, controller) }
        addWindowListener(
            object : WindowAdapter() {
                override fun windowClosing(event: WindowEvent) {
                    // `!= false` treats a missing settings dialog (null) as permission to close,
                    // so only a failed note save or a refusal from the dialog keeps the window
                    // open.
                    if (saveNote() && settingsDialog?.saveBeforeClosing() != false) dispose()
                }

                // `closed` is set first so snapshots arriving during teardown are ignored.
                // Subscriptions are closed before controllers. The `toList` copies are needed
                // because disposing a login dialog removes it from `loginWindows` in that dialog's
                // own close handler.
                override fun windowClosed(event: WindowEvent) {
                    closed = true
                    recoveryTimer.stop()
                    settingsDialog?.dispose()
                    caseDialog?.dispose()
                    loginWindows.values.toList().forEach(JDialog::dispose)
                    subscriptions.values.toList().forEach(AutoCloseable::close)
                    panes.values.forEach(ConversationDetailPane::suspendInteraction)
                    this@SupportFrame.controllers.values.forEach(DesktopController::close)
                }
            },
        )
        // Starts with no selection: controls are disabled and the "empty" card is shown.
        refreshDetails()
    }

    // Also restores the window if it is minimized, then brings it forward.
    fun activate() {
        extendedState = Frame.NORMAL
        isVisible = true
        toFront()
        requestFocus()
    }

    // Starts the connection queue; each later start is triggered by snapshots, the timer or
    // account changes.
    fun startConnections() {
        startNextConnection()
    }

    // Подключения поднимаются по одному: сначала ещё не запускавшиеся аккаунты,
    // затем те, что готовы к повторной попытке.
    private fun startNextConnection() {
        // Only one connection may be starting at a time; the next one starts after the current
        // account's snapshot stops initializing.
        if (closed || startingAccount != null) {
            return
        }
        // Any pending retry tick is dropped, because this call either starts something now or
        // schedules a new tick.
        recoveryTimer.stop()
        val connection = accountStore.accounts().firstOrNull { it !in started }
        // Never-started accounts come first, in store order. With A and B stored and only A
        // started, B gets `start()`. Once both are started, `takeReady()` supplies an account for
        // `retryTransport()`.
        val recoveryClient = connection ?: connectionRecovery.takeReady()
        if (recoveryClient == null) {
            // With nothing ready, a delay from recovery schedules one tick; a null delay leaves
            // the queue idle until the next snapshot or account change.
            connectionRecovery.nextDelayMillis()?.let { delay ->
                recoveryTimer.initialDelay = delay
                recoveryTimer.start()
            }
            return
        }
        // Also marks the account as the one that is starting, which blocks further starts.
        started += recoveryClient
        startingAccount = recoveryClient
        if (connection != null) {
            controllers.getValue(recoveryClient).start()
        } else {
            controllers.getValue(recoveryClient).retryTransport()
        }
    }

    // Runs for every controller snapshot and keeps the workspace, the connection queue and all
    // views in step with it.
    private fun onSnapshot(account: SupportAccount, snapshot: DesktopSnapshot) {
        // Late snapshots from accounts already removed are dropped.
        if (closed || account !in controllers) {
            return
        }
        // During removal, nothing is rendered; the account is torn down once its snapshot is no
        // longer busy.
        if (account in removing) {
            if (!snapshot.busy) {
                finishRemoving(account)
            }
            return
        }
        // Если у показанного обращения сменился пользователь сеанса,
        // заметка сначала сохраняется.
        displayedKey?.takeIf { it.account == account && it.userId != snapshot.session?.user?.id }
            ?.let {
                // If the note cannot be saved, the whole snapshot is skipped and the workspace
                // keeps its previous state for this account.
                if (!saveNote()) {
                    return
                }
            }
        // On failure the method returns before recovery bookkeeping and the queue step for this
        // snapshot.
        try {
            workspace.update(account, snapshot)
        } catch (_: Exception) {
            errorStatus.text =
                "Не удалось открыть обращение. Проверьте подключённый профиль и локальное хранилище."
            return
        }
        val ready = snapshot.session != null
        connectionRecovery.observe(account, snapshot)
        settingsDialog?.refresh()
        if (ready) {
            // A login window closes by itself once its account has a session.
            loginWindows.remove(account)?.dispose()
        }
        // Releases the starting slot when this account finishes initializing, so the next
        // connection can begin.
        if (startingAccount == account && !snapshot.initializing) {
            startingAccount = null
        }
        // Deferred so the next controller is started after this listener call returns, not from
        // inside it.
        SwingUtilities.invokeLater(::startNextConnection)
        refreshList()
        // Only the visible account's pane is rendered on each snapshot; panes of accounts without
        // a session are also rendered, so their connection state is current.
        if (workspace.selected?.account == account) {
            panes.getValue(account).render(snapshot)
        } else if (snapshot.session == null) {
            panes.getValue(account).render(snapshot)
        }
        val selectedSnapshot = workspace.selected?.account?.let(workspace::snapshot)
        // Первая ошибка среди аккаунтов, у которых нет сеанса.
        val connectionFailure = controllers.keys.firstNotNullOfOrNull { candidate ->
            workspace.snapshot(candidate)?.takeIf { it.session == null }
                ?.errorMessage
                ?.let { "$candidate: $it" }
        }
        errorStatus.text =
            selectedSnapshot?.errorMessage
                ?: connectionFailure
                ?: selectedSnapshot?.noticeMessage.orEmpty()
        refreshDetails()
    }

    // Rebuilds the inbox from the workspace with the current search, account and status filters,
    // then restores selection and counters.
    private fun refreshList() {
        if (closed) {
            return
        }
        val account = profileFilter.selectedItem as? SupportAccount
        val status = SupportCaseStatus.entries.getOrNull(statusFilter.selectedIndex - 1)
        val cases = workspace.cases(account, query.text.trim(), status)
        rendering = true
        try {
            // Периодический снимок не должен стирать выделение и вернуть
            // прокрутку к началу, если очередь фактически не изменилась.
            if (cases != (0 until listModel.size()).map(listModel::getElementAt)) {
                // The top row index is kept and scrolled back into view when it still exists in
                // the new list.
                val firstVisible = inbox.firstVisibleIndex
                listModel.clear()
                cases.forEach(listModel::addElement)
                if (firstVisible in cases.indices) {
                    inbox.ensureIndexIsVisible(firstVisible)
                }
            }
            // Re-selects the workspace selection if it passes the filters; otherwise the rebuilt
            // list has no selection.
            cases.indexOfFirst { it.key == workspace.selected }.takeIf { it >= 0 }?.let {
                inbox.selectedIndex = it
            }
            // Counts cover only the filtered cases.
            total.text = "Обращений: ${cases.size} · непрочитанных: ${cases.sumOf { item -> item.conversation.unread }}"
            // The approvals panel gets every approval in the workspace, regardless of the inbox
            // filters.
            approvals.render(workspace.approvals(), workspace::approvalIsCurrent)
        } finally {
            rendering = false
        }
    }

    // A `messageId` opens history at that message; a repeated selection of the same case only
    // performs that jump.
    private fun select(key: SupportCaseKey, messageId: String? = null) {
        if (workspace.selected == key) {
            messageId?.takeIf { !synthetic }?.let {
                controllers.getValue(key.account).openHistoryHit(key.conversationId, it)
            }
            return
        }
        // A failed note save keeps the old case; refreshList moves the list highlight back to it.
        if (!saveNote()) {
            refreshList()
            return
        }
        // Скрываемая панель перестаёт принимать ввод.
        workspace.selected?.let { previous -> panes.getValue(previous.account).suspendInteraction() }
        val item = workspace.select(key)
        cards.show(conversationHost, key.account.handle)
        val controller = controllers.getValue(key.account)
        // Со ссылкой на сообщение открывается нужное место истории, иначе сам диалог.
        if (messageId != null && !synthetic) {
            controller.openHistoryHit(key.conversationId, messageId)
        } else {
            // The conversation is opened by its controller.
            controller.openConversation(item.conversation)
        }
        refreshDetails()
    }

    // Syncs the case card with `workspace.selected`; the note text is replaced only when the
    // selected case changes, so unsaved typing survives new snapshots.
    private fun refreshDetails() {
        val key = workspace.selected
        rendering = true
        try {
            caseStatus.isEnabled = key != null
            note.isEnabled = key != null
            take.isEnabled = key != null
            // Saving stays disabled until the note has unsaved edits.
            noteSave.isEnabled = key != null && noteDirty
            if (key == null) {
                cards.show(conversationHost, "empty")
                sender.text = "Выберите обращение"
                // Clears the note only if one was shown, then forgets the displayed case.
                if (displayedKey != null) {
                    note.text = ""
                }
                displayedKey = null
                noteDirty = false
            } else {
                sender.text = "Отвечаем от @${key.account.handle}"
                val supportState = workspace.state(key)
                caseStatus.selectedItem = supportState.status
                // Новый снимок не вправе удалить несохранённые символы агента:
                // заметка перечитывается только при смене обращения.
                if (displayedKey != key) {
                    note.text = supportState.note
                    displayedKey = key
                    noteDirty = false
                }
                take.text = if (supportState.status == SupportCaseStatus.ACTIVE) {
                    "Диалог у оператора"
                } else {
                    "Взять диалог"
                }
            }
        } finally {
            rendering = false
        }
    }

    // Returns true when there is nothing to save. On a failed save it returns false with
    // `noteDirty` still set, and callers abandon their action. The stored status and manual flag
    // are written back unchanged.
    private fun saveNote(): Boolean {
        val key = displayedKey ?: return true
        if (!noteDirty) {
            return true
        }
        return try {
            val current = workspace.state(key)
            workspace.updateCase(key, current.status, note.text, current.manual)
            noteDirty = false
            noteSave.isEnabled = false
            true
        } catch (_: Exception) {
            errorStatus.text =
                "Заметка не сохранена. Максимум — 3000 символов; проверьте доступ к хранилищу."
            false
        }
    }

    // Passes `true` for the manual flag of updateCase. refreshDetails runs even on failure, so the
    // status box returns to the stored status.
    private fun changeStatus(key: SupportCaseKey, status: SupportCaseStatus, savedNote: String) {
        try {
            workspace.updateCase(key, status, savedNote, true)
            refreshList()
        } catch (_: Exception) {
            errorStatus.text =
                "Состояние не сохранено. Проверьте доступ к локальному хранилищу."
        }
        refreshDetails()
    }

    // Does nothing without a selection; the menu opens just below the sender label.
    private fun showCaseMenu() {
        if (workspace.selected == null) {
            return
        }
        JPopupMenu().apply {
            fun addAction(title: String, action: () -> Unit) {
                add(JMenuItem(title).apply { addActionListener { action() } })
            }
            addAction("На согласование") { workspace.selected?.let(::prepareApproval) }
            addAction("Состояние и заметка") { openCaseDetails() }
            // Asks the selected account's controller to refresh.
            addAction("Обновить переписку") { workspace.selected?.let { controllers.getValue(it.account).refresh() } }
            show(sender, 0, sender.height)
        }
    }

    // Only one case dialog exists at a time; a second request brings it forward. The dialog is not
    // modal.
    private fun openCaseDetails() {
        if (workspace.selected == null) {
            return
        }
        caseDialog?.let { existing ->
            existing.toFront()
            return
        }
        val dialog = JDialog(this, "Карточка обращения", false).apply {
            // Closing goes through saveNote, so a failed save keeps the dialog open.
            defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
            contentPane = caseDetailContent
            setSize(400, 650)
            setLocationRelativeTo(this@SupportFrame)
            addWindowListener(
                object : WindowAdapter() {
                    override fun windowClosing(event: WindowEvent) {
                        // Несохранённая заметка не должна исчезнуть вместе со
                        // всплывающим окном.
                        if (saveNote()) {
                            dispose()
                        }
                    }

                    override fun windowClosed(event: WindowEvent) {
                        // Clears the reference so the next request builds a new dialog.
                        caseDialog = null
                    }
                },
            )
        }
        caseDialog = dialog
        dialog.isVisible = true
    }

    // Открывает обращение из панели согласований, сбрасывая фильтры списка.
    private fun openApproval(item: SupportCase) {
        if (!saveNote()) {
            return
        }
        // Each reset fires the filter listeners, so the case is sure to be in the list before it
        // is selected.
        query.text = ""
        profileFilter.selectedIndex = 0
        statusFilter.selectedIndex = 0
        // With an approval's message id, the conversation opens at that message.
        select(item.key, item.state.approval?.messageId)
        refreshList()
    }

    // Asks the operator for a reason and a proposal about the last incoming message, then stores
    // an approval request; nothing is sent to the subscriber.
    private fun prepareApproval(key: SupportCaseKey) {
        if (!saveNote()) {
            return
        }
        // An approval needs a last incoming message.
        val target = workspace.lastIncoming(key)
        if (target == null) {
            errorStatus.text = "Сначала откройте диалог с входящим сообщением."
            return
        }
        val previous = workspace.state(key).approval
        // Looks the case up among all cases, without filters; a missing case or a null context
        // ends the method without a message.
        val conversation = workspace.cases().firstOrNull { it.key == key }?.conversation ?: return
        val context = supportApprovalContext(conversation) ?: return
        // Prefilled from the previous approval, so a repeat request edits the earlier text.
        val reason = JTextArea(previous?.reason.orEmpty(), 3, 30).apply {
            lineWrap = true
            wrapStyleWord = true
            font = palFont(13)
        }
        val proposal = JTextArea(previous?.proposal.orEmpty(), 5, 30).apply {
            lineWrap = true
            wrapStyleWord = true
            font = palFont(13)
        }
        val fields = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // Shows at most 240 characters of the message; a blank text, such as one with only an
            // attachment, gets a placeholder line.
            add(
                rawWrapText(
                    target.text.take(240).ifBlank { "Входящее сообщение с вложением" },
                    12,
                    PalColors.MUTED,
                    4,
                ),
            )
            add(Box.createVerticalStrut(12))
            add(label("Почему нужно решение владельца", 13, PalColors.INK, true))
            add(JScrollPane(reason))
            add(Box.createVerticalStrut(14))
            add(label("Какое действие предлагается", 13, PalColors.INK, true))
            add(JScrollPane(proposal))
            add(Box.createVerticalStrut(8))
            add(label("Абоненту ничего не отправится", 12, PalColors.MUTED))
        }
        // Modal; anything other than OK, including closing the dialog, stores nothing.
        val dialog = JOptionPane.showConfirmDialog(
            this,
            fields,
            "На согласование",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
        )
        if (dialog != JOptionPane.OK_OPTION) {
            return
        }
        try {
            // Failures are reported with the limits named in the message: reason up to 300
            // characters, action up to 600.
            workspace.requestApproval(
                key,
                reason.text,
                proposal.text,
                context,
            )
            refreshList()
            refreshDetails()
        } catch (_: Exception) {
            errorStatus.text =
                "Проверьте актуальность переписки. Причина — до 300 символов, действие — до 600."
        }
    }

    // The list and details are refreshed whether or not the decision was stored.
    private fun decideApproval(key: SupportCaseKey, requestId: String, decision: SupportDecision) {
        try {
            workspace.decideApproval(key, requestId, decision)
            errorStatus.text = if (decision == SupportDecision.APPROVED) {
                "Решение сохранено: согласовано. Действие ещё не выполнено."
            } else {
                "Решение сохранено: отклонено."
            }
        } catch (_: Exception) {
            errorStatus.text =
                "Запрос изменился или недоступен. Откройте переписку и проверьте предложение заново."
        }
        refreshList()
        refreshDetails()
    }

    // With a live session this only filters the inbox to the account. An idle stored session is
    // queued for an immediate retry. Otherwise a login dialog opens, at most one per account.
    private fun openConnection(account: SupportAccount) {
        if (synthetic) {
            return
        }
        loginWindows[account]?.let { existing ->
            existing.toFront()
            return
        }
        val controller = controllers.getValue(account)
        val current = workspace.snapshot(account)
        if (current?.session != null) {
            profileFilter.selectedItem = account
            return
        }
        if (workspace.snapshot(account)?.hasStoredSession == true) {
            val current = workspace.snapshot(account)
            // Both flags must be false; an account that is starting or busy is left alone.
            if (current?.initializing != true && current?.busy != true) {
                // Сохранённый сеанс переподключается через общую очередь.
                connectionRecovery.retryNow(account)
                startNextConnection()
            }
            return
        }
        val login = LoginPanel(controller)
        val dialog = JDialog(this, "Подключить @${account.handle}", false).apply {
            // Disposing on close fires windowClosed, which performs the cleanup below.
            defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            layout = BorderLayout()
            add(
                label(
                    "Войдите именно в @${account.handle}. Остальные подключения " +
                        "останутся открытыми.",
                    14,
                    PalColors.INK,
                ).apply { border = EmptyBorder(14, 18, 14, 18) },
                BorderLayout.NORTH,
            )
            add(login, BorderLayout.CENTER)
            minimumSize = Dimension(970, 650)
            setSize(1_030, 710)
            setLocationRelativeTo(this@SupportFrame)
        }
        val error = label("", 12, PalColors.DANGER).apply {
            border = EmptyBorder(10, 18, 10, 18)
        }
        dialog.add(error, BorderLayout.SOUTH)
        // A separate listener from the frame subscription; it drives only this dialog and is
        // closed with it.
        val listener = controller.addListener { snapshot ->
            login.render(snapshot)
            error.text = snapshot.errorMessage.orEmpty()
        }
        dialog.addWindowListener(
            object : WindowAdapter() {
                override fun windowClosed(event: WindowEvent) {
                    listener.close()
                    loginWindows.remove(account)
                    // Closing the dialog also cancels a device-approval login that may be pending.
                    controller.cancelDeviceApprovalLogin()
                }
            },
        )
        loginWindows[account] = dialog
        dialog.isVisible = true
    }

    private fun subscribe(account: SupportAccount, controller: DesktopController) {
        // The handle is stored so finishRemoving and window closing can detach the listener.
        subscriptions[account] = controller.addListener { snapshot -> onSnapshot(account, snapshot) }
    }

    // Rebuilds the account filter from the store; the previous choice is kept only if that account
    // is still stored.
    private fun refreshAccounts() {
        val selected = profileFilter.selectedItem
        profileFilter.model = DefaultComboBoxModel(
            (listOf<Any>("Все аккаунты") + accountStore.accounts()).toTypedArray(),
        )
        if (selected is SupportAccount && selected in accountStore.accounts()) {
            profileFilter.selectedItem = selected
        }
        settingsDialog?.refresh()
        refreshList()
        refreshDetails()
    }

    // One settings dialog at a time. It receives callbacks for lookups, adding, removing,
    // connecting and the avatar gallery, and clears its reference when closed.
    private fun openSettings() {
        settingsDialog?.let { existing ->
            existing.toFront()
            return
        }
        settingsDialog = SupportSettingsDialog(
            this,
            accountStore,
            controllers::get,
            workspace::snapshot,
            ::addAccount,
            ::removeAccount,
            ::openConnection,
            { account, parent ->
                controllers[account]?.let { showProfileAvatarGallery(parent, it) }
            },
        ).also {
            it.addWindowListener(
                object : WindowAdapter() {
                    override fun windowClosed(event: WindowEvent) {
                        settingsDialog = null
                    }
                },
            )
            it.isVisible = true
        }
    }

    // Если аккаунт не удалось сохранить, созданный контроллер закрывается.
    private fun addAccount(text: String): SupportAccount {
        // Parses the text into an account. While an account is still being removed it stays in
        // `controllers`, so adding it again is rejected until finishRemoving runs.
        val account = SupportAccount.from(text)
        require(account !in controllers) { "Аккаунт уже добавлен или ещё отключается" }
        // The factory may throw; the default one always does.
        val controller = controllerFactory(account)
        try {
            accountStore.add(account)
        } catch (failure: Exception) {
            controller.close()
            throw failure
        }
        // Controller, pane, card and subscription are registered only after the account is stored.
        controllers[account] = controller
        val pane = ConversationDetailPane(controller, false)
        panes[account] = pane
        conversationHost.add(pane, account.handle)
        subscribe(account, controller)
        refreshAccounts()
        // The new account is not yet in `started`, so the queue picks it up as soon as no other
        // connection is starting.
        startNextConnection()
        return account
    }

    // Returns false when the account is unknown or the note cannot be saved. Throws
    // IllegalArgumentException while the account is removing, never started, starting,
    // initializing, busy or sending.
    private fun removeAccount(account: SupportAccount): Boolean {
        val controller = controllers[account] ?: return false
        val snapshot = workspace.snapshot(account)
        require(
            account !in removing &&
                account in started &&
                startingAccount != account &&
                (
                    snapshot == null ||
                        (!snapshot.initializing && !snapshot.busy && !snapshot.sendingMessage)
                ),
        ) {
            "Дождитесь завершения подключения или отправки этого аккаунта"
        }
        if (!saveNote()) {
            return false
        }
        // The account is marked as removing before logout, so snapshots produced by the logout
        // reach the finishRemoving branch of onSnapshot.
        forgetSession(account)
        accountStore.remove(account)
        loginWindows.remove(account)?.dispose()
        removing += account
        panes[account]?.suspendInteraction()
        workspace.remove(account)
        refreshAccounts()
        // Удаление завершается в finishRemoving, когда снимок аккаунта перестанет быть занятым.
        controller.logout()
        return true
    }

    // Releases everything left for the account. Clearing `started` and the starting slot lets a
    // re-added account go through the queue from scratch, and the queue is advanced at the end.
    private fun finishRemoving(account: SupportAccount) {
        connectionRecovery.forget(account)
        subscriptions.remove(account)?.close()
        panes.remove(account)?.let { pane ->
            pane.suspendInteraction()
            conversationHost.remove(pane)
        }
        controllers.remove(account)?.close()
        removing -= account
        started -= account
        if (startingAccount == account) {
            startingAccount = null
        }
        conversationHost.revalidate()
        conversationHost.repaint()
        startNextConnection()
    }
}

/**
 * One panel is reused to paint every row. HTML is disabled on its labels, so titles and messages
 * show as plain text.
 */
private class SupportCaseRenderer : JPanel(BorderLayout(0, 5)), ListCellRenderer<SupportCase> {
    private val identity = JLabel()
    private val preview = JLabel()
    private val state = JLabel()

    init {
        border = EmptyBorder(12, 11, 12, 11)
        identity.font = palFont(14).deriveFont(Font.BOLD)
        preview.font = palFont(12)
        state.font = palFont(11)
        listOf(identity, preview, state).forEach { it.putClientProperty("html.disable", true) }
        add(identity, BorderLayout.NORTH)
        add(preview, BorderLayout.CENTER)
        add(state, BorderLayout.SOUTH)
    }

    override fun getListCellRendererComponent(
        list: JList<out SupportCase>,
        value: SupportCase,
        index: Int,
        selected: Boolean,
        focus: Boolean,
    ): Component {
        background = if (selected) Color(0xE7F0FC) else PalColors.SURFACE
        identity.foreground = PalColors.INK
        preview.foreground = PalColors.MUTED
        state.foreground = PalColors.BLUE
        identity.text = value.conversation.title
        // "Hi\nthere" becomes "Hi there"; the text is cut to 100 characters, and a blank or
        // missing message shows the placeholder.
        preview.text = value.conversation.lastMessage?.text?.replace('\n', ' ')?.take(100)
            ?.takeIf { it.isNotBlank() } ?: "Открыть переписку"
        // For example "@handle · status · 3"; the count is appended only when there are unread
        // messages.
        state.text = "@${value.key.account.handle} · ${value.state.status.title}" +
            if (value.conversation.unread > 0) " · ${value.conversation.unread}" else ""
        return this
    }
}

/**
 * Routes insert, remove and attribute changes to the same block, so any edit of the document
 * triggers it.
 */
private inline fun onDocumentChange(crossinline block: () -> Unit): DocumentListener = object :
        DocumentListener {
    override fun insertUpdate(event: DocumentEvent?) = block()
    override fun removeUpdate(event: DocumentEvent?) = block()
    override fun changedUpdate(event: DocumentEvent?) = block()
}
