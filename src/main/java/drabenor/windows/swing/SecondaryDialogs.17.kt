package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.event.ActionListener
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

fun showMessageSearchDialog(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    messages: List<PalMessage>,
    onSelect: (PalMessage) -> Unit,
) {
    val dialog = SecondaryDialog(parent, "Поиск сообщений", 620, 540)
    var requestGeneration = 0L
    var remoteIds: List<Pair<String, Long>> = emptyList()
    var remoteHasMore = false
    var remoteError: String? = null
    var remoteLoading = false

    fun localMatches(query: String): List<PalMessage> {
        if (query.isBlank()) return emptyList()
        // Scan from the end of the list, so the 500-match cap keeps the last entries of messages.
        return messages.asReversed().asSequence()
            .filter {
                // A null text never matches, but its attachments' user-facing names are still
                // searched.
                it.text?.contains(query, ignoreCase = true) == true ||
                    it.attachments.any { attachment ->
                        userFacingAttachmentName(attachment).contains(query, ignoreCase = true)
                    }
            }
            .take(500)
            .toList()
    }

    val search = JTextField().apply {
        preferredSize = Dimension(520, 44)
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(PalColors.BORDER),
            BorderFactory.createEmptyBorder(0, 12, 0, 12),
        )
    }
    val counter = rawLabel("Введите запрос", 11, PalColors.MUTED)
    val results = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    fun rebuild() {
        val query = search.text.trim()
        val local = localMatches(query)
        val localById = local.associateBy { it.id }
        // Server hits first, then local matches not already listed, newest first.
        val combined = buildList {
            // Server hits come first and are de-duplicated by id. Local matches are then added
            // only when their id is not already present.
            remoteIds.forEach { remote -> if (none { it.first == remote.first }) add(remote) }
            local.forEach { message -> if (none { it.first == message.id }) add(message.id to message.sequence) }
        }.sortedByDescending { it.second }
        counter.text = when {
            query.isBlank() -> "Введите запрос"
            remoteLoading -> "Ищем по всей серверной истории…"
            // The error replaces the counter only when there is nothing to list. Otherwise the
            // local matches are still shown with a normal count.
            remoteError != null && combined.isEmpty() -> remoteError!!
            combined.isEmpty() -> "Совпадений нет"
            remoteHasMore -> "Найдено: ${combined.size} · есть ещё результаты"
            else -> "Найдено: ${combined.size}"
        }
        counter.foreground = if (remoteError != null && combined.isEmpty()) PalColors.DANGER else PalColors.MUTED
        results.removeAll()
        combined.forEach { (id, sequence) ->
            val message = localById[id]
            results.add(
                ConversationButton {
                    dialog.dispose()
                    // A hit with no loaded message exists only on the server, so the controller
                    // opens it by conversation and id.
                    if (message != null) {
                        onSelect(message)
                    } else {
                        controller.openHistoryHit(conversation.id, id)
                    }
                }.apply {
                layout = BorderLayout(10, 0)
                maximumSize = Dimension(Int.MAX_VALUE, 68)
                preferredSize = Dimension(480, 68)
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
                    add(
                        rawLabel(
                            (message?.text?.ifBlank { message.attachments.firstOrNull()?.let(::userFacingAttachmentName) ?: "Сообщение" }
                                ?: "Открыть точный контекст сообщения № $sequence").take(86),
                            12,
                            PalColors.MUTED,
                        ),
                    )
                }
                add(text, BorderLayout.CENTER)
                add(label(message?.let { formatClock(it.createdAt) } ?: "№ $sequence", 10, PalColors.MUTED), BorderLayout.EAST)
            })
        }
        results.revalidate()
        results.repaint()
    }

    val loadRemote = ActionListener {
        val query = search.text.trim()
        // Each run takes a new generation number, so only the latest request's callback is
        // applied.
        requestGeneration += 1
        val generation = requestGeneration
        remoteIds = emptyList()
        remoteHasMore = false
        remoteError = null
        // Queries shorter than two characters never reach the server. Any pending server search is
        // cancelled, and only local matches are shown.
        if (query.length < 2) {
            remoteLoading = false
            controller.cancelMessageSearch()
            rebuild()
        } else {
            remoteLoading = true
            rebuild()
            controller.searchMessages(conversation.id, query = query) { searchResults, error ->
                if (!dialog.dialog.isDisplayable || generation != requestGeneration || search.text.trim() != query) return@searchMessages
                remoteLoading = false
                remoteIds = searchResults?.messages?.map { it.id to it.sequence }.orEmpty()
                remoteHasMore = searchResults?.hasMore == true
                remoteError = error
                rebuild()
            }
        }
    }
    // One-shot timer: every edit restarts it, so the server search runs 420 ms after the last
    // keystroke rather than once per character.
    val debounce = Timer(420, loadRemote).apply { isRepeats = false }

    search.document.addDocumentListener(object : DocumentListener {
        override fun insertUpdate(event: DocumentEvent?) = onChange()
        override fun removeUpdate(event: DocumentEvent?) = onChange()
        override fun changedUpdate(event: DocumentEvent?) = onChange()
        private fun onChange() {
            // An edit drops the previous query's server hits, so only local matches for the new
            // text show until the server answers.
            remoteIds = emptyList()
            remoteHasMore = false
            remoteError = null
            rebuild()
            debounce.restart()
        }
    })
    // Enter runs the server search at once, without waiting for the timer.
    search.addActionListener(loadRemote)
    rebuild()

    dialog.body.layout = BorderLayout(0, 12)
    dialog.body.add(search, BorderLayout.NORTH)
    dialog.body.add(scroll(results, PalColors.SIDEBAR), BorderLayout.CENTER)
    dialog.body.add(counter, BorderLayout.SOUTH)
    search.requestFocusInWindow()
    dialog.open()
}
fun showAccountSwitcherDialog(
    parent: Component,
    controller: DesktopController,
    snapshot: DesktopSnapshot,
) {
    val dialog = SecondaryDialog(parent, "Аккаунты на устройстве", 520, 560)
    val error = rawLabel("", 11, PalColors.DANGER)
    var latest = snapshot
    fun select(id: String, edit: Boolean) {
        controller.switchAccount(id) { success, message ->
            if (!dialog.dialog.isDisplayable) return@switchAccount
            // A successful callback alone is not enough. The session must now belong to the chosen
            // account. Otherwise the message, or an empty string, is shown as the error.
            if (success && controller.session?.user?.id == id) {
                dialog.dispose()
                // The settings dialog gets the latest snapshot from the state listener, not the
                // one this dialog was opened with.
                if (edit) showSettingsDialog(parent, controller, latest)
                return@switchAccount
            }
            error.text = message.orEmpty()
        }
    }
    fun render() {
        dialog.body.removeAll()
        dialog.body.layout = BorderLayout(0, 10)
        dialog.body.add(
            rawLabel(
                "Выберите сохранённый аккаунт для быстрого входа. Старый пароль не попадает в файл устройства: при истечении api_token понадобится ввод.",
                11,
                PalColors.MUTED,
            ),
            BorderLayout.NORTH,
        )
        val list = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
        }
        val add = button("Добавить профиль", Glyph.PLUS).apply {
            // At most two saved accounts are allowed. Adding is also disabled while the controller
            // is busy.
            isEnabled = !controller.busy && latest.savedAccounts.size < 2
            addActionListener { render(); showLoginDialog(parent.topLevelWindow(), controller, latest) }
        }
        latest.savedAccounts.forEach { account ->
            val row = JPanel(BorderLayout(12, 0)).apply {
                background = PalColors.SIDEBAR
                border = BorderFactory.createLineBorder(if (account.active) PalColors.BLUE else PalColors.BORDER)
                alignmentX = Component.LEFT_ALIGNMENT
                maximumSize = Dimension(Int.MAX_VALUE, 98)
                add(userAvatarLabel(controller, account.avatarUrl, account.displayLabel, 48), BorderLayout.WEST)
                add(
                    JPanel().apply {
                        isOpaque = false
                        layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        add(rawLabel(account.displayLabel, 12, PalColors.INK, bold = true))
                        add(rawLabel(account.handle, 10, PalColors.MUTED))
                        add(rawLabel(if (account.active) "Открыт сейчас" else "Нажмите, чтобы открыть", 10, if (account.active) PalColors.BLUE_DARK else PalColors.MUTED, account.active))
                    },
                    BorderLayout.CENTER,
                )
                add(iconButton(Glyph.MENU, "Действия"), BorderLayout.EAST)
            }
            fun open() = select(account.userId, false)
            fun popup(anchor: Component) {
                PaletteMenuSurface.showPopup(
                    anchor,
                    {
                        buildList {
                            add(PopupAction("Изменить профиль", Glyph.EDIT, enabled = !controller.busy) { select(account.userId, true) })
                            add(
                                PopupAction("Удалить с устройства", Glyph.LOGOUT, true, !controller.busy) {
                                    if (confirmAction(
                                            dialog.dialog,
                                            "Удалить с устройства?",
                                            "${account.displayName.ifBlank { account.handle }}\nПрофиль и переписка останутся в ПалКонт. Для повторного входа понадобится авторизация.",
                                        )
                                    ) {
                                        controller.removeSavedAccount(account.userId)
                                    }
                                },
                            )
                            // The popup repeats the two-account limit, so it offers "add" only
                            // when the button would allow it.
                            if (latest.savedAccounts.size < 2) {
                                add(PopupAction("Добавить профиль", Glyph.PLUS, enabled = !controller.busy) { add.doClick() })
                            }
                        }
                    },
                    width = 252,
                    itemHeight = 46,
                    modal = true,
                )
            }
            row.addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(event: java.awt.event.MouseEvent?) {
                    val registeredEvent = checkNotNull(event)
                    // The popup trigger is reported on press on some platforms and on release on
                    // others, so all three mouse handlers check it.
                    if (registeredEvent.isPopupTrigger) popup(row)
                    else if (SwingUtilities.isLeftMouseButton(registeredEvent)) open()
                }

                override fun mousePressed(event: java.awt.event.MouseEvent?) = maybePopup(event)
                override fun mouseReleased(event: java.awt.event.MouseEvent?) = maybePopup(event)
                private fun maybePopup(event: java.awt.event.MouseEvent?) {
                    val registeredEvent = checkNotNull(event)
                    if (registeredEvent.isPopupTrigger) popup(row)
                }
            })
            row.toolTipText = "ЛКМ: быстрый вход · ПКМ: действия с профилем"
            row.maximumSize = Dimension(Int.MAX_VALUE, 78)
            list.add(row)
            list.add(Box.createVerticalStrut(8))
        }
        dialog.body.add(scroll(list), BorderLayout.CENTER)
            dialog.body.add(FormPanel().apply {
                fullWidth(error)
                alignStart(add)
            }, BorderLayout.SOUTH)
        dialog.body.revalidate(); dialog.body.repaint()
    }
    // State updates may arrive off the event thread. The UI is rebuilt on the EDT, and only while
    // the dialog is still displayable.
    controller.addListener { next -> latest = next; runOnEdt { if (dialog.dialog.isDisplayable) render() } }
    render(); dialog.open()
}
