/*
 * A Swing panel that lets the user pick up to five recipients for a set of source messages and
 * deliver them through the controller, or hand them to other apps one prepared step at a time.
 * Typing in the search field rebuilds the list from local conversations at once and, after a 260
 * ms pause, merges remote results; searchGeneration drops results for superseded queries. Sending
 * passes the selected recipients, the shared author-visibility flag and the comment to
 * controller.shareMessages, and recipients reported as completed leave the selection. External
 * sharing first obtains a PreparedExternalMessages queue from controller.prepareExternalShare,
 * then offers its steps through the Windows share dialog, the clipboard or an app target, with
 * externalWorking and externalGeneration keeping stale callbacks from changing state. close()
 * stops the timer, cancels jobs and the coroutine scope, and releases the delivery session, the
 * subscription and the queue.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.concurrent.CancellationException

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JTextPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

import drabenor.windows.data.ExternalMessageStep
import drabenor.windows.data.PreparedExternalMessages
import drabenor.windows.data.WindowsShareEvent
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalGlobalSearchResults
import drabenor.windows.model.PalMessage
import drabenor.windows.model.messageForwardPreview
import drabenor.windows.state.DesktopController
import drabenor.windows.state.MessageShareOptions
import drabenor.windows.state.MessageShareRecipient
import drabenor.windows.state.MessageShareSession
import drabenor.windows.state.messageShareRecipients

internal class MessageSharePanel(
    private val controller: DesktopController,
    private val delivery: MessageShareSession,
    private var conversations: List<PalConversation>,
    private val externalApps: ExternalAppShare = ExternalAppShare(),
    internal val windowsShare: suspend (Window, ExternalMessageStep, (WindowsShareEvent) -> Unit) -> WindowsShareEvent =
        { owner, step, onEvent -> openWindowsShare(owner, step, onEvent) },
    private val onShared: () -> Unit
) : JPanel(BorderLayout(18, 14)), AutoCloseable {
    // True from send() until the shareMessages completion callback runs; while set, toggling,
    // external sharing and a second send are all refused.
    var sending = false
        private set
    // Set once by close(); every asynchronous callback checks it first, so results that arrive
    // after closing never touch the components.
    internal var closed = false
    // Selects the list section passed to messageShareRecipients: false for chats and people, true
    // for channels; changed only through setSection.
    private var channels = false
    // One flag shared by every author switch and copied into MessageShareOptions for both direct
    // sending and external preparation, so all messages are shared with the same author setting.
    private var hideSource = false
    // Bumped on every query change so that late remote results are dropped.
    private var searchGeneration = 0L
    // Job of the latest remote search; cancelled on every query change and on close.
    private var searchJob: Job? = null
    // Last accepted remote results, merged into the list by rebuild; reset to empty on each query
    // change so results for an old query are not shown while the new search runs.
    private var remote = PalGlobalSearchResults()
    // Chosen recipients keyed by recipient key; insertion order is the order of the chips and of
    // the list handed to shareMessages, and toggle caps the size at five.
    private val selected = LinkedHashMap<String, MessageShareRecipient>()
    private val search = JTextField().apply {
        font = palFont(15)
        preferredSize = Dimension(340, 42)
        putClientProperty("JTextField.placeholderText", "Поиск чатов и людей")
        putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 20))
        accessibleContext.accessibleName = "Поиск получателя"
    }
    private val model = DefaultListModel<MessageShareRecipient>()
    private val recipients = JList(model)
    private val selectedLabel = label("Выберите до пяти получателей", 13, PalColors.MUTED)
    private val selectedChips = ShareRecipientChips()
    private val searchStatus = label("", 13, PalColors.MUTED)
    // Single message line shared by the selection limit, send progress, send errors and external
    // step instructions; each write replaces the previous text.
    internal val status = JTextArea().apply {
        isEditable = false
        isOpaque = false
        lineWrap = true
        wrapStyleWord = true
        font = palFont(13)
        foreground = PalColors.MUTED
        rows = 2
        border = null
    }
    private val comment = JTextPane().apply { accessibleContext.accessibleName = "Комментарий к сообщениям" }
    // The button and the Ctrl+Enter binding both call send(), so both go through the same guards
    // there.
    private val send = primaryButton("Отправить") { send() }.apply {
        font = palFont(15, true)
        preferredSize = Dimension(160, 42)
        toolTipText = "Отправить выбранным получателям · Ctrl+Enter"
    }
    // One switch per source message, collected by previewRow so a change on one can be mirrored to
    // all and updateControls can enable or disable them together.
    private val switches = mutableListOf<AuthorVisibilitySwitch>()
    // Preview labels paired with their first attachment; a null preview image leaves the default
    // icon in place, and every controller update tries again.
    private val previewThumbnails = mutableListOf<Pair<JLabel, PalAttachment>>()
    private val chatsButton = flatButton("Чаты", LineIcon(Glyph.PAL_MESSAGE, PalColors.BLUE, 22)) { setSection(false) }
    private val channelsButton = flatButton("Каналы", LineIcon(Glyph.PODCASTS, PalColors.BLUE, 22)) { setSection(true) }
    // Non-repeating 260 ms timer restarted on every keystroke, so searchRemote runs only after
    // typing has paused for that long.
    private val debounce = Timer(260) { searchRemote() }.apply { isRepeats = false }
    private var subscription: AutoCloseable? = null
    // SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Main lets
    // coroutine bodies write to Swing components directly; the whole scope is cancelled in
    // close().
    private val externalScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var externalJob: Job? = null
    // Prepared steps built from the comment and author setting at preparation time; the panel
    // closes it whenever it is invalidated, discarded as stale or the panel closes.
    internal var externalQueue: PreparedExternalMessages? = null
    // Index into externalQueue.steps of the step currently offered; reset to 0 for every new
    // queue.
    private var externalPosition = 0
    // True while an external preparation or step is in progress; blocks recipient changes, sending
    // and starting another external action.
    internal var externalWorking = false
    // Bumped whenever an external share operation is started or superseded.
    internal var externalGeneration = 0L
    // Destination chosen last; deliverExternalStep dispatches on it, and updateControls uses it
    // for the caption button and the main external button label.
    private var externalTarget = ExternalShareTarget.WINDOWS
    // One button per app target, each starting or reusing the external queue with that target;
    // requireNotNull throws while the panel is constructed if any of these targets has no icon
    // resource.
    private val appButtons = listOf(
        ExternalShareTarget.VK,
        ExternalShareTarget.MAX,
        ExternalShareTarget.TELEGRAM
    ).associateWith { target ->
        flatButton(target.title, ResourceImageIcon(requireNotNull(target.iconResource), 30, true)) {
            shareExternally(target)
        }.apply {
            toolTipText = "Поделиться через ${target.title}"
            accessibleContext.accessibleName = toolTipText
        }
    }
    // Uses the Windows target; if a queue already exists, shareExternally reopens its current step
    // rather than preparing again, hence the label "open again" set by updateControls.
    private val externalButton = flatButton("Другие приложения", LineIcon(Glyph.SHARE, PalColors.BLUE, 20)) {
        shareExternally()
    }.apply {
        font = palFont(14)
        preferredSize = Dimension(210, 40)
        toolTipText = "Передать сообщение с файлами через окно Windows"
    }
    // Advances to the next step and delivers it with the current target; on the last step it
    // discards the queue instead. With three steps, positions 0 and 1 advance, and at position 2
    // (lastIndex) the queue is invalidated.
    private val nextExternal = flatButton("Следующее", null) {
        val queue = externalQueue ?: return@flatButton
        if (externalWorking) return@flatButton
        if (externalPosition < queue.steps.lastIndex) {
            externalPosition += 1
            deliverExternalStep()
        } else {
            invalidateExternal()
            status.text = ""
            updateControls()
        }
    }
    private val copyExternal = flatButton("", LineIcon(Glyph.COPY, PalColors.BLUE, 20)) {
        shareExternally(ExternalShareTarget.CLIPBOARD)
    }.apply {
        preferredSize = Dimension(42, 40)
        toolTipText = "Скопировать для вставки в другое приложение"
        accessibleContext.accessibleName = "Скопировать для вставки в другое приложение"
    }
    // Copies only the text of the current step, for app targets where the file went over without
    // its caption; an IllegalStateException from the copy is reported as a busy clipboard.
    private val copyCaption = flatButton("Копировать подпись", null) {
        val step = externalQueue?.steps?.getOrNull(externalPosition) ?: return@flatButton
        if (externalWorking) return@flatButton
        try {
            externalApps.copyCaption(step.text)
            status.text = "${step.progress}. Подпись скопирована — вставьте её рядом с файлом."
        } catch (_: IllegalStateException) {
            status.text = "Буфер обмена занят. Попробуйте ещё раз."
        }
    }
    // Bumping the generation first makes the running job's own checks fail, so it leaves state
    // alone; the coroutine then waits for that job to finish cancelling before clearing
    // externalWorking. If another operation has started meanwhile, the generation check leaves its
    // state untouched. The queue is kept, so the step can be opened again.
    private val cancelExternal = flatButton("Вернуться", null) {
        externalGeneration += 1L
        val generation = externalGeneration
        val job = externalJob
        externalScope.launch {
            job?.cancelAndJoin()
            if (closed || generation != externalGeneration) return@launch
            externalWorking = false
            status.text = ""
            updateControls()
        }
    }
    // Hidden here; updateControls shows the step buttons only while a queue exists or external
    // work is running.
    private val externalControls = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
        isOpaque = false
        add(nextExternal)
        add(copyCaption)
        add(cancelExternal)
        isVisible = false
    }

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(16, 20, 18, 20)
        // One row of five equal cells: the chats and channels section buttons followed by the
        // three app buttons.
        add(JPanel(GridLayout(1, 5, 6, 0)).apply {
            isOpaque = false
            preferredSize = Dimension(680, 44)
            val buttons = listOf(chatsButton, channelsButton) + appButtons.values
            buttons.forEach {
                it.font = palFont(15)
                it.margin = Insets(4, 6, 4, 6)
                it.horizontalAlignment = SwingConstants.CENTER
                it.putClientProperty(
                    "FlatLaf.style",
                    "arc: 20; borderWidth: 0; selectedBackground: #E4EDFF; hoverBackground: #EDF3FC"
                )
                add(it)
            }
        }, BorderLayout.NORTH)
        // Left side holds search, selected chips and the recipient list; right side holds external
        // sharing buttons, message previews and the comment field.
        add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
            JPanel(BorderLayout(0, 10)).apply {
                isOpaque = false
                add(JPanel(BorderLayout(0, 10)).apply {
                    isOpaque = false
                    add(search, BorderLayout.CENTER)
                    add(JPanel(BorderLayout(0, 5)).apply {
                        isOpaque = false
                        add(selectedLabel, BorderLayout.NORTH)
                        add(selectedChips, BorderLayout.CENTER)
                    }, BorderLayout.SOUTH)
                }, BorderLayout.NORTH)
                recipients.apply {
                    isOpaque = false
                    selectionMode = ListSelectionModel.SINGLE_SELECTION
                    fixedCellHeight = 64
                    accessibleContext.accessibleName = "Чаты, люди и каналы"
                    // A new row panel is built for each painted cell; the model is filled only
                    // from rebuild's items, so the value is never null here.
                    cellRenderer = ListCellRenderer { _, recipient, _, _, focused ->
                        recipientRow(recipient!!, focused)
                    }
                    // locationToIndex returns the nearest row even for a point below the last one,
                    // so the cell bounds check keeps clicks on the empty area under the list from
                    // toggling the last recipient.
                    addMouseListener(object : MouseAdapter() {
                        override fun mouseClicked(event: MouseEvent) {
                            val index = locationToIndex(event.point).takeIf { it >= 0 } ?: return
                            if (getCellBounds(index, index)?.contains(event.point) == true) {
                                selectedIndex = index
                                model.getElementAt(index)?.let(::toggle)
                            }
                        }
                    })
                    // Space and Enter toggle the highlighted row, matching a mouse click for
                    // keyboard users.
                    bind(this, "SPACE") { selectedValue?.let(::toggle) }
                    bind(this, "ENTER") { selectedValue?.let(::toggle) }
                }
                add(scrollPane(recipients), BorderLayout.CENTER)
                add(searchStatus, BorderLayout.SOUTH)
            },
            JPanel(BorderLayout(0, 12)).apply {
                isOpaque = false
                add(JPanel(BorderLayout(0, 8)).apply {
                    isOpaque = false
                    add(JPanel(BorderLayout(6, 0)).apply {
                        isOpaque = false
                        add(externalButton, BorderLayout.CENTER)
                        add(copyExternal, BorderLayout.EAST)
                    }, BorderLayout.NORTH)
                    // The message count is fixed when the panel is built from delivery.sources.
                    add(label("Сообщения · ${delivery.sources.size}", 18, PalColors.INK, true), BorderLayout.SOUTH)
                }, BorderLayout.NORTH)
                // One preview row per source message with a 6 px gap after each, placed in a
                // scroll pane with a faster wheel step.
                add(SharePreviewColumn().apply {
                    delivery.sources.forEach { message ->
                        add(previewRow(message))
                        add(vGap(6))
                    }
                }.let(::scrollPane).apply {
                    verticalScrollBar.unitIncrement = 22
                }, BorderLayout.CENTER)
                add(JPanel(BorderLayout(0, 7)).apply {
                    isOpaque = false
                    add(label("Комментарий", 14, PalColors.MUTED), BorderLayout.NORTH)
                    // The lambda reports false while the panel is closed, sending or busy with
                    // external work.
                    add(MessageComposerField(controller, comment, shareCommentPaperclip(), send, {
                        !closed && !sending && !externalWorking
                    }, placeholder = "Комментарий", animateOnClick = true), BorderLayout.CENTER)
                }, BorderLayout.SOUTH)
            }
        ).apply {
            border = null
            isOpaque = false
            dividerSize = 18
            // The left side receives 53 percent of any extra width; the minimum sizes stop the
            // divider from collapsing either side.
            resizeWeight = 0.53
            (leftComponent as JComponent).minimumSize = Dimension(300, 200)
            (rightComponent as JComponent).minimumSize = Dimension(280, 200)
            dividerLocation = 420
        }, BorderLayout.CENTER)
        add(JPanel(BorderLayout(16, 6)).apply {
            isOpaque = false
            add(externalControls, BorderLayout.NORTH)
            add(status, BorderLayout.CENTER)
        }, BorderLayout.SOUTH)
        // External steps are built from the comment text, so any edit discards a prepared queue;
        // invalidateExternal itself does nothing while externalWorking is set.
        comment.document.addDocumentListener(simpleDocumentListener { invalidateExternal() })
        // Order matters: bump the generation so any pending remote callback is ignored, cancel it,
        // drop old remote results, rebuild from local data right away, and restart the debounce
        // for a fresh remote search.
        search.document.addDocumentListener(simpleDocumentListener {
            searchGeneration += 1L
            searchJob?.cancel()
            remote = PalGlobalSearchResults()
            rebuild()
            debounce.restart()
        })
        // Down arrow moves focus from the search field to the first result, only when there is
        // one.
        bind(search, "DOWN") {
            if (!model.isEmpty) {
                recipients.requestFocusInWindow()
                recipients.selectedIndex = 0
            }
        }
        // Ctrl+F and Ctrl+Enter are bound on the panel; the ancestor input map below maps the same
        // keys for child components.
        bind(this, "control F", ::focusSearch)
        bind(this, "control ENTER", ::send)
        // Keep the shortcuts working while focus is inside child components.
        listOf("control F", "control ENTER").forEach {
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(it), it)
        }
        // On every controller update, a session token different from the one this delivery was
        // created for closes the panel and disposes its window. Otherwise conversations and
        // preview thumbnails are refreshed and the list repainted; the model itself is not rebuilt
        // here, so new conversations appear on the next rebuild.
        subscription = controller.addListener {
            if (it.session?.token != delivery.accountToken) {
                close()
                SwingUtilities.getWindowAncestor(this)?.dispose()
                return@addListener
            }
            if (closed) return@addListener
            conversations = it.conversations
            previewThumbnails.forEach { (label, file) ->
                controller.attachmentPreviewImage(file)
                    ?.let { label.icon = BufferedArtworkIcon(it, 44) }
            }
            recipients.repaint()
        }
        // Selects the chats section, which also performs the first rebuild of the list.
        setSection(false)
    }

    fun focusSearch() {
        search.requestFocusInWindow()
    }

    // Marks the active section button, switches the search placeholder and rebuilds the list for
    // the section.
    private fun setSection(value: Boolean) {
        channels = value
        listOf(chatsButton to !value, channelsButton to value).forEach { (button, active) ->
            button.isSelected = active
            button.isContentAreaFilled = active
            button.background = PalColors.SURFACE_BLUE
        }
        search.putClientProperty(
            "JTextField.placeholderText",
            if (channels) "Поиск моих каналов" else "Поиск чатов и людей"
        )
        rebuild()
    }

    // Remembers the highlighted row by key so it survives the rebuild; indexOfFirst returns -1
    // when that recipient is gone, which clears the highlight. distinctBy keeps the first entry
    // for each id, so a local conversation wins over the same one from remote results, and the
    // signed-in user is left out of remote people.
    private fun rebuild() {
        val focusedKey = recipients.selectedValue?.key
        val localConversations = (conversations + remote.conversations).distinctBy { it.id }
        val users = remote.users.filterNot { it.id == controller.session?.user?.id }
        val items = messageShareRecipients(localConversations, users, search.text, channels)
        model.apply {
            clear()
            items.forEach(::addElement)
        }
        recipients.selectedIndex = items.indexOfFirst { it.key == focusedKey }
        searchStatus.text = if (items.isEmpty()) "Ничего не найдено. Измените запрос" else ""
        updateControls()
    }

    // Needs at least two characters after trimming and dropping one leading @, so "@a" is ignored
    // while "@ab" searches. The callback checks the generation captured here; rebuild resets
    // searchStatus, so the error text is written after it to stay visible.
    private fun searchRemote() {
        if (closed || search.text.trim().removePrefix("@").length < 2) return
        val generation = searchGeneration
        searchStatus.text = "Ищем…"
        searchJob = controller.searchMessageShareRecipients(search.text) { results, error ->
            if (closed || generation != searchGeneration) return@searchMessageShareRecipients
            remote = results ?: PalGlobalSearchResults()
            rebuild()
            if (error != null) {
                searchStatus.text = "Поиск в сети недоступен. Попробуйте ещё раз"
            }
        }
    }

    // Ignored while busy or for a recipient already completed. remove returning null means the key
    // was absent, so it is added unless five are already chosen; with five selected, clicking a
    // sixth shows the limit, while clicking a selected one still removes it.
    internal fun toggle(recipient: MessageShareRecipient) {
        if (sending || externalWorking || recipient.key in delivery.completed) return
        if (selected.remove(recipient.key) == null) {
            if (selected.size == 5) {
                status.text = "За один раз можно выбрать до пяти получателей"
                return
            }
            selected[recipient.key] = recipient
        }
        status.text = ""
        updateControls()
        recipients.repaint()
    }

    // Selected rows are filled and get a blue check, completed rows a green check; the focus
    // border is blue when focused and fully transparent otherwise, so row size stays the same.
    // requireNotNull throws for a recipient that has neither conversation nor user.
    private fun recipientRow(recipient: MessageShareRecipient, focused: Boolean): JPanel {
        val checked = recipient.key in selected
        val done = recipient.key in delivery.completed
        return JPanel(BorderLayout(10, 0)).apply {
            isOpaque = checked
            background = if (checked) PalColors.SURFACE_BLUE else PalColors.SURFACE
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(if (focused) PalColors.BLUE else Color(0, 0, 0, 0), 1, true),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)
            )
            add(JLabel(recipient.conversation?.let { conversationAvatarIcon(controller, it, 42) }
                ?: userAvatarIcon(controller, requireNotNull(recipient.user), 42)), BorderLayout.WEST)
            add(JPanel(GridLayout(2, 1, 0, 2)).apply {
                isOpaque = false
                add(rawLabel(
                    recipient.title, 15,
                    if (done) PalColors.MUTED else PalColors.INK,
                    true
                ))
                // Completed recipients show the sent label; otherwise a user shows the handle and
                // a conversation its kind, falling back to an empty subtitle.
                val subtitle = when {
                    done -> "Отправлено"
                    else -> recipient.user?.let { "@${it.handle}" }
                        ?: recipient.conversation?.let {
                            when (it.kind) {
                                "channel" -> "Канал"
                                "direct" -> "Личный чат"
                                else -> "Чат"
                            }
                        }
                        ?: ""
                }
                add(rawLabel(subtitle, 12, PalColors.MUTED))
            }, BorderLayout.CENTER)
            if (checked || done) {
                add(JLabel(LineIcon(
                    Glyph.CHECK_CIRCLE,
                    if (done) PalColors.GREEN else PalColors.BLUE,
                    21
                )), BorderLayout.EAST)
            }
        }
    }

    // The shown writer is the quoted source sender when present, otherwise the message sender.
    // Each row's switch writes the shared hideSource and sets every switch to match, then discards
    // the external queue because it was built with the old setting.
    private fun previewRow(message: PalMessage): JPanel {
        val writer = message.sourceQuote?.senderName ?: message.sender.displayName
        val author = rawLabel(writer, 14, PalColors.BLUE, true)
        val visibility = AuthorVisibilitySwitch().apply {
            isSelected = true
            addActionListener {
                hideSource = !isSelected
                switches.forEach { it.isSelected = !hideSource }
                invalidateExternal()
                updateControls()
            }
        }
        switches += visibility
        return JPanel(BorderLayout(9, 2)).apply {
            isOpaque = false
            preferredSize = Dimension(280, 68)
            maximumSize = Dimension(Int.MAX_VALUE, 68)
            border = BorderFactory.createEmptyBorder(5, 0, 5, 0)
            add(JLabel(LineIcon(
                if (message.attachments.isNotEmpty()) Glyph.ATTACH else Glyph.PAL_MESSAGE,
                PalColors.BLUE,
                32
            )).apply {
                preferredSize = Dimension(44, 44)
                // Only the first attachment gets a thumbnail; the pair is registered so controller
                // updates can fill the icon in later.
                message.attachments.firstOrNull()?.let { attachment ->
                    previewThumbnails += this to attachment
                    controller.attachmentPreviewImage(attachment)
                        ?.let { icon = BufferedArtworkIcon(it, 44) }
                }
            }, BorderLayout.WEST)
            add(JPanel(BorderLayout(2, 1)).apply {
                isOpaque = false
                add(JPanel().apply {
                    isOpaque = false
                    layout = BoxLayout(this, BoxLayout.X_AXIS)
                    author.minimumSize = Dimension(0, 30)
                    // The author label may shrink to zero but never grow past its preferred width,
                    // so the switch stays right beside the name and the glue takes the remaining
                    // space.
                    author.maximumSize = Dimension(author.preferredSize.width, 30)
                    add(author)
                    add(Box.createHorizontalStrut(6))
                    add(visibility)
                    add(Box.createHorizontalGlue())
                }, BorderLayout.NORTH)
                // Newlines become spaces and the text is cut to 100 characters so the preview
                // stays one line in the 68 px row.
                add(rawLabel(
                    messageForwardPreview(message).replace('\n', ' ').take(100),
                    14, PalColors.MUTED
                ), BorderLayout.CENTER)
            }, BorderLayout.CENTER)
            visibility.addItemListener {
                author.foreground = if (visibility.isSelected) PalColors.BLUE else PalColors.MUTED
            }
        }
    }

    // Projects all panel state onto the controls and is called after every state change. busy
    // covers both sending and external work; the author switches and the comment also lock once
    // delivery.hasStarted, so options cannot change between attempts of a delivery already under
    // way.
    internal fun updateControls() {
        val busy = sending || externalWorking
        switches.forEach {
            it.isEnabled = !busy && !delivery.hasStarted
            it.toolTipText = if (it.isSelected) {
                "Автор виден. Нажмите, чтобы скрыть"
            } else {
                "Автор скрыт. Нажмите, чтобы показать"
            }
            it.accessibleContext.accessibleName = if (it.isSelected) "Показывать автора" else "Автор скрыт"
        }
        comment.isEditable = !busy && !delivery.hasStarted
        externalButton.isEnabled = !busy
        copyExternal.isEnabled = !busy
        appButtons.values.forEach { it.isEnabled = !busy }
        val currentStep = externalQueue?.steps?.getOrNull(externalPosition)
        // The caption copy button only appears for non-Windows targets on a step that carries both
        // files and text.
        copyCaption.isVisible = externalTarget != ExternalShareTarget.WINDOWS &&
            currentStep?.files?.isNotEmpty() == true &&
            currentStep.text.isNotEmpty()
        copyCaption.isEnabled = !busy
        externalButton.text = when {
            externalTarget != ExternalShareTarget.WINDOWS -> "Другие приложения"
            externalWorking -> "Открываем отправку…"
            externalQueue != null -> "Открыть снова"
            else -> "Другие приложения"
        }
        externalControls.isVisible = externalQueue != null || externalWorking
        // hasNext is true before the last step, so the button reads "next"; on the last step it
        // reads "done" and discards the queue when pressed.
        val hasNext = externalQueue != null && externalPosition < externalQueue!!.steps.lastIndex
        nextExternal.text = if (hasNext) "Следующее" else "Готово"
        nextExternal.isEnabled = !busy && externalQueue != null
        cancelExternal.isVisible = externalWorking
        selectedLabel.text = if (selected.isEmpty()) {
            "Выберите до пяти получателей"
        } else {
            "Выбрано: ${selected.size} из 5"
        }
        selectedLabel.toolTipText = selected.values.joinToString("; ") { it.title }
        // Chips are rebuilt from scratch each call; titles longer than 18 characters are cut to 18
        // plus an ellipsis, so a 20-character title shows its first 18, and chip width is capped
        // at 230 px.
        selectedChips.removeAll()
        selected.values.forEach { recipient ->
            selectedChips.add(flatButton(
                recipient.title.take(18) + if (recipient.title.length > 18) "…" else "",
                LineIcon(Glyph.CLOSE, PalColors.BLUE, 14)
            ) {
                toggle(recipient)
            }.apply {
                font = palFont(13)
                isEnabled = !busy
                toolTipText = "Убрать из получателей: ${recipient.title}"
                horizontalTextPosition = SwingConstants.LEFT
                margin = Insets(4, 8, 4, 8)
                background = PalColors.SURFACE_BLUE
                isContentAreaFilled = true
                preferredSize = Dimension(
                    preferredSize.width.coerceAtMost(230),
                    30
                )
            })
        }
        selectedChips.isVisible = selected.isNotEmpty()
        selectedChips.revalidate()
        selectedChips.repaint()
        send.toolTipText = if (sending) {
            "Отправляем…"
        } else if (selected.isEmpty()) {
            "Отправить"
        } else {
            "Отправить · ${selected.size}"
        }
        send.isEnabled = !busy && selected.isNotEmpty()
    }

    // Guards against closed, busy or empty selection, then sets sending before calling the
    // controller so repeated presses are refused. The options snapshot the author flag, comment
    // text and its entities at this moment.
    internal fun send() {
        if (closed || sending || externalWorking || selected.isEmpty()) return
        sending = true
        updateControls()
        controller.shareMessages(
            delivery,
            selected.values.toList(),
            MessageShareOptions(hideSource, comment.text, extractTextEntities(comment)),
            { if (!closed) status.text = it },
            { completed, error ->
                if (closed) return@shareMessages
                sending = false
                completed.forEach { selected.remove(it) }
                updateControls()
                recipients.repaint()
                if (error == null && selected.isEmpty()) {
                    onShared()
                } else {
                    status.text = listOfNotNull(
                        error,
                        if (delivery.hasStarted) "Повторная отправка продолжит с места остановки." else null
                    ).joinToString(" ")
                }
            }
        )
    }

    // Does nothing while external work runs, so the queue in use is not closed under it. Otherwise
    // bumps the generation so late callbacks see a mismatch, then closes and drops the queue.
    private fun invalidateExternal() {
        if (externalWorking) return
        externalGeneration += 1L
        externalQueue?.close()
        externalQueue = null
        externalPosition = 0
        externalControls.isVisible = false
        externalButton.text = "Другие приложения"
    }

    // An existing queue is reused with the newly chosen target rather than prepared again.
    // Otherwise the generation and busy flag are set before preparation, and a stale callback
    // closes the queue it received, since the panel will not hold it.
    private fun shareExternally(target: ExternalShareTarget = ExternalShareTarget.WINDOWS) {
        if (closed || sending || externalWorking) return
        externalTarget = target
        externalQueue?.let {
            deliverExternalStep()
            return
        }
        externalGeneration += 1L
        val generation = externalGeneration
        externalWorking = true
        status.text = "Подготавливаем сообщения и все вложения…"
        updateControls()
        externalJob = controller.prepareExternalShare(
            delivery,
            MessageShareOptions(hideSource, comment.text, extractTextEntities(comment))
        ) { queue, error ->
            if (closed || externalGeneration != generation) {
                queue?.close()
                return@prepareExternalShare
            }
            externalWorking = false
            externalQueue = queue
            externalPosition = 0
            if (queue != null) {
                deliverExternalStep()
            } else {
                status.text = error ?: "Не удалось подготовить сообщение"
                updateControls()
            }
        }
    }

    // Refuses when busy or when the signed-in session no longer matches the delivery's account.
    // Windows and app targets open asynchronously; the clipboard target completes immediately and
    // marks the step as offered only after the copy succeeds.
    private fun deliverExternalStep() {
        if (closed || sending || externalWorking || controller.session?.token != delivery.accountToken) return
        if (externalTarget == ExternalShareTarget.WINDOWS) {
            openExternalStep()
            return
        }
        if (externalTarget == ExternalShareTarget.CLIPBOARD) {
            val queue = externalQueue ?: return
            val step = queue.steps.getOrNull(externalPosition) ?: return
            try {
                externalApps.copy(step)
                queue.offered(step)
                status.text = "${step.progress}. ${
                    if (step.files.isEmpty()) {
                        "Текст скопирован — вставьте его в нужный чат."
                    } else {
                        "Файл скопирован — вставьте его в нужный чат. Если подпись не появилась, скопируйте её отдельно."
                    }
                }"
            } catch (_: IllegalStateException) {
                status.text = "Буфер обмена занят. Попробуйте ещё раз."
            } catch (_: Exception) {
                status.text = "Не удалось скопировать сообщение. Откройте пересылку снова."
            }
            updateControls()
            return
        }
        openAppStep()
    }

    // Captures queue, step and target before launching, so a later change of target or position
    // does not affect this run. current() holds only while no newer operation, queue replacement,
    // close or account change has happened.
    private fun openAppStep() {
        val queue = externalQueue ?: return
        val step = queue.steps.getOrNull(externalPosition) ?: return
        val target = externalTarget
        externalGeneration += 1L
        val generation = externalGeneration
        externalWorking = true
        status.text = "${step.progress}. ${
            if (target == ExternalShareTarget.TELEGRAM && step.files.isNotEmpty()) {
                "Выберите чат в Telegram. Подготавливаем вложение и подпись…"
            } else {
                "Открываем ${target.title}…"
            }
        }"
        updateControls()
        // True while this step is still the one the panel is waiting for.
        fun current() = !closed && generation == externalGeneration &&
            externalQueue === queue && controller.session?.token == delivery.accountToken
        externalJob = externalScope.launch {
            try {
                // The step is marked as offered from the callback that open invokes, not merely
                // when open returns.
                val result = externalApps.open(target, step) { queue.offered(step) }
                if (!current()) return@launch
                status.text = "${step.progress}. ${
                    when (result) {
                        ExternalAppShareResult.DRAFT_OPENED -> {
                            "Выберите чат в ${target.title} и проверьте текст перед отправкой."
                        }
                        ExternalAppShareResult.MEDIA_READY -> {
                            "Вложение и подпись готовы в Telegram. Проверьте их и нажмите «Отправить»."
                        }
                        ExternalAppShareResult.PREVIEW_BUSY -> {
                            "В Telegram уже открыто другое окно отправки. Завершите или закройте его и повторите попытку."
                        }
                        ExternalAppShareResult.CAPTION_OCCUPIED -> {
                            "В подписи Telegram уже есть текст. Он сохранён; подпись публикации можно скопировать отдельно."
                        }
                        ExternalAppShareResult.SHARE_CANCELLED -> {
                            "Выбор получателя отменён. Можно открыть снова."
                        }
                        ExternalAppShareResult.CAPTION_INCOMPLETE -> {
                            "Telegram не принял подпись целиком. Полный текст сохранён — «Копировать подпись»."
                        }
                        ExternalAppShareResult.FILES_OPENED -> {
                            "Выберите чат в ${target.title} и проверьте вложение." +
                                if (step.text.isNotBlank()) " Для подписи: «Копировать подпись», затем Ctrl+V." else ""
                        }
                        ExternalAppShareResult.LINK_OPENED -> {
                            "Выберите чат в ${target.title}. Если текст не появился, нажмите Ctrl+V."
                        }
                        ExternalAppShareResult.COPIED_ONLY -> {
                            "Не удалось открыть ${target.title}. Откройте приложение и вставьте сообщение: Ctrl+V."
                        }
                        else -> if (step.files.isNotEmpty()) {
                            "Файл скопирован. Выберите чат в ${target.title} и нажмите Ctrl+V. Подпись можно скопировать отдельно."
                        } else {
                            "Текст скопирован. Выберите чат в ${target.title} и нажмите Ctrl+V."
                        }
                    }
                }"
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: IllegalStateException) {
                if (current()) {
                    status.text = "Буфер обмена занят. Попробуйте ещё раз."
                }
            } catch (_: Exception) {
                if (current()) {
                    status.text = "Не удалось подготовить отправку. Откройте пересылку снова."
                }
            } finally {
                if (current()) {
                    externalWorking = false
                    updateControls()
                }
            }
        }
    }

    // Needs the panel's window as the dialog owner and returns silently when the panel is not in
    // one. The returned event is not used; after the call, the busy flag is cleared only if this
    // run is still current.
    private fun openExternalStep() {
        val queue = externalQueue ?: return
        val step = queue.steps.getOrNull(externalPosition) ?: return
        val owner = SwingUtilities.getWindowAncestor(this) ?: return
        externalGeneration += 1L
        val generation = externalGeneration
        externalWorking = true
        status.text = "${step.progress}. Выберите приложение и получателя в окне Windows."
        updateControls()
        externalJob = externalScope.launch {
            windowsShare(owner, step) { queue.offered(step) }
            if (closed || generation != externalGeneration ||
                externalQueue !== queue || controller.session?.token != delivery.accountToken
            ) {
                return@launch
            }
            externalWorking = false
            updateControls()
        }
    }

    // Idempotent. Stops the debounce and remote search, releases the delivery session and the
    // controller subscription, cancels external work and its scope, then closes the queue.
    override fun close() {
        if (closed) return
        closed = true
        debounce.stop()
        searchJob?.cancel()
        delivery.close()
        subscription?.close()
        externalJob?.cancel()
        externalScope.cancel()
        externalQueue?.close()
        externalQueue = null
    }

}
