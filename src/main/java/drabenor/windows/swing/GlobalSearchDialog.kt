/*
 * Runs a modal search over people and conversations through DesktopController. Each edit of the
 * field and each scope click goes to requestSearch, which parses the input. Input that is not
 * ready shows the prompt and cancels any running search. Otherwise it starts
 * controller.searchGlobal, whose callback states go to renderState. renderState drops states that
 * no longer match the current query and scope, then rebuilds grouped result rows. Those rows are
 * also kept in resultButtons so Down and Enter in the field can reach the first one. Every way of
 * disposing the dialog ends in windowClosed, which cancels the search.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Insets
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import drabenor.windows.state.DesktopController
import java.awt.Color
import java.awt.Dialog
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JProgressBar
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.KeyStroke
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalGlobalSearchState
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.PalUser
import drabenor.windows.model.parsePalSearchInput

/**
 * Blocks until the dialog is disposed, because the dialog is application-modal.
 */
fun showGlobalSearchDialog(parent: Component, controller: DesktopController) {
    GlobalSearchDialog(parent, controller).open()
}

/**
 * Builds one clickable result row with an icon on the left, a title over a subtitle in the middle,
 * and an optional trailing label.
 */
fun palSearchResultButton(
    title: String,
    subtitle: String,
    icon: JLabel,
    trailing: String? = null,
    action: () -> Unit
): JButton = JButton().apply {
    layout = BorderLayout(12, 0)
    isContentAreaFilled = true
    background = PalColors.SURFACE
    isBorderPainted = false
    isFocusPainted = true
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    horizontalAlignment = SwingConstants.LEFT
    alignmentX = Component.LEFT_ALIGNMENT
    // The tiny preferred width keeps long titles from widening the list, while the maximum size
    // lets the vertical BoxLayout stretch each row to full width at a fixed 68 px height.
    preferredSize = Dimension(1, 68)
    maximumSize = Dimension(Int.MAX_VALUE, 68)
    margin = Insets(8, 13, 8, 13)
    putClientProperty(
        "FlatLaf.style",
        "arc: 16; borderWidth: 0; focusWidth: 2; innerFocusWidth: 0; " +
            "hoverBackground: #EEF5FD; pressedBackground: #DCEBFA; " +
            "focusColor: #1769D2"
    )
    add(icon, BorderLayout.WEST)
    add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(title, 13, PalColors.INK, true))
        add(vGap(4))
        // Only the visible label falls back for a blank subtitle; the accessible name and tooltip
        // below use the raw subtitle.
        add(rawLabel(subtitle.ifBlank { "ПалКонт" }, 11, PalColors.MUTED))
    }, BorderLayout.CENTER)
    // Without a trailing text the right edge stays empty.
    trailing?.let { add(label(it, 11, PalColors.BLUE, true), BorderLayout.EAST) }
    accessibleContext.accessibleName = "$title · $subtitle"
    toolTipText = "$title · $subtitle"
    minimumSize = Dimension(0, 68)
    addActionListener { action() }
}

internal class GlobalSearchDialog(
    parent: Component,
    private val controller: DesktopController
) {
    /**
     * Owned by the window that contains parent, so the dialog centers on it and blocks the whole
     * application while shown.
     */
    private val dialog = JDialog(
        SwingUtilities.getWindowAncestor(parent),
        "Поиск ПалКонт",
        Dialog.ModalityType.APPLICATION_MODAL
    )
    private val search = JTextField()
    private val results = JPanel()
    /**
     * Rows in display order. Keyboard actions use only the first one, and every rebuild clears the
     * list together with the panel.
     */
    private val resultButtons = mutableListOf<JButton>()
    /**
     * A single space keeps the label at a text line's height before any status is set.
     */
    private val status = JLabel(" ")
    private val progress = JProgressBar()
    private val scopeButtons = mutableMapOf<PalSearchScope, JToggleButton>()
    /**
     * Must stay in step with the toggle selected in the scope bar, since both the request and the
     * stale-state check read it.
     */
    private var selectedScope = PalSearchScope.ALL

    init {
        dialog.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        dialog.minimumSize = Dimension(620, 560)
        dialog.size = Dimension(760, 720)
        dialog.contentPane = buildContent()
        dialog.setLocationRelativeTo(parent)
        // windowClosed fires after dispose, whether triggered by the close box, Esc or a chosen
        // result, so every exit stops the running search.
        dialog.addWindowListener(object : WindowAdapter() {
            override fun windowClosed(e: WindowEvent?) {
                controller.cancelGlobalSearch()
            }
        })
        installKeyboardActions()
        search.document.addDocumentListener(simpleDocumentListener { requestSearch() })
        // Starts with the prompt instead of results, since the field is empty.
        renderPrompt()
    }

    fun open() {
        dialog.setLocationRelativeTo(dialog.owner)
        // Queued before setVisible, which blocks for a modal dialog; the focus request runs once
        // the modal event loop is pumping and the field is showable.
        SwingUtilities.invokeLater {
            search.requestFocusInWindow()
            search.selectAll()
        }
        dialog.isVisible = true
    }

    private fun buildContent(): JPanel {
        val root = JPanel(BorderLayout()).apply {
            background = PalColors.BACKGROUND
        }

        val header = JPanel(BorderLayout(14, 0)).apply {
            background = PalColors.DEEP_BLUE
            border = BorderFactory.createEmptyBorder(17, 22, 17, 22)
            add(JLabel(LineIcon(Glyph.SEARCH, Color.WHITE, 28)), BorderLayout.WEST)
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(label("Единый поиск ПалКонт", 20, Color.WHITE, bold = true))
                add(vGap(3))
                add(label("Люди, личные диалоги, группы и каналы всей сети", 12, Color(0xD7E7FA)))
            }, BorderLayout.CENTER)
            val shortcut = label("Ctrl+K", 11, Color(0xD7E7FA), bold = true)
            shortcut.horizontalAlignment = SwingConstants.RIGHT
            add(shortcut, BorderLayout.EAST)
        }
        root.add(header, BorderLayout.NORTH)

        val body = JPanel(BorderLayout(0, 13)).apply {
            background = PalColors.BACKGROUND
            border = BorderFactory.createEmptyBorder(18, 20, 14, 20)
        }
        val topPanel = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(search.apply {
                alignmentX = Component.LEFT_ALIGNMENT
                preferredSize = Dimension(680, 48)
                maximumSize = Dimension(Int.MAX_VALUE, 48)
                font = palFont(15)
                accessibleContext.accessibleName = "Поиск по ПалКонт"
                // Clearing the text also fires the document listener, which shows the prompt
                // again.
                enableSearchClearButton()
                putClientProperty(
                    "JTextField.placeholderText",
                    "Название, имя или точный @логин"
                )
                putClientProperty(
                    "JTextField.leadingIcon",
                    LineIcon(Glyph.SEARCH, PalColors.MUTED, 19)
                )
                putClientProperty("FlatLaf.style", "arc: 22; margin: 7,12,7,12; borderWidth: 1")
            })
            add(vGap(11))
            add(buildScopeBar())
            add(vGap(10))
            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                status.font = palFont(11, bold = true)
                status.foreground = PalColors.MUTED
                add(status, BorderLayout.CENTER)
                // Hidden until renderState sees a loading state.
                progress.isIndeterminate = true
                progress.isBorderPainted = false
                progress.preferredSize = Dimension(64, 4)
                progress.isVisible = false
                add(progress, BorderLayout.EAST)
            })
        }
        body.add(topPanel, BorderLayout.NORTH)

        results.isOpaque = false
        results.layout = BoxLayout(results, BoxLayout.Y_AXIS)
        results.border = BorderFactory.createEmptyBorder(3, 2, 14, 2)
        val scroll = JScrollPane(results).apply {
            border = lineBorder(PalColors.LINE, 18)
            viewport.background = PalColors.SURFACE
            background = PalColors.SURFACE
            // Rows only scroll vertically; their narrow preferred width lets them fit the viewport
            // instead.
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 18
        }
        body.add(scroll, BorderLayout.CENTER)

        val footer = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(label(
                "↑↓ выбор   ·   Enter открыть   ·   Esc закрыть",
                10,
                PalColors.MUTED
            ), BorderLayout.WEST)
            add(label("@логин — точный поиск", 10, PalColors.BLUE, bold = true), BorderLayout.EAST)
        }
        body.add(footer, BorderLayout.SOUTH)
        root.add(body, BorderLayout.CENTER)
        return root
    }

    private fun buildScopeBar(): JPanel {
        // Makes the scope toggles mutually exclusive.
        val group = ButtonGroup()
        return JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            PalSearchScope.entries.forEachIndexed { index, searchScope ->
                val button = JToggleButton(searchScope.title).apply {
                    font = palFont(12, bold = true)
                    foreground = PalColors.DEEP_BLUE
                    isFocusPainted = false
                    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    // The channels toggle gets 104 px and every other scope 88 px.
                    preferredSize = Dimension(
                        when (searchScope) {
                            PalSearchScope.CHANNELS -> 104
                            else -> 88
                        },
                        34
                    )
                    putClientProperty(
                        "FlatLaf.style",
                        "arc: 16; borderWidth: 1; focusWidth: 0; " +
                            "innerFocusWidth: 0; selectedBackground: #D8EAFB; hoverBackground: #E8F2FC"
                    )
                    // The initial selection mirrors selectedScope, which starts as ALL.
                    isSelected = searchScope == selectedScope
                    // Changing the scope reruns the search with the same text, so results are
                    // always for the visible scope.
                    addActionListener {
                        selectedScope = searchScope
                        requestSearch()
                    }
                }
                scopeButtons[searchScope] = button
                group.add(button)
                add(button)
                // Gaps go between toggles only, not after the last one.
                if (index != PalSearchScope.entries.lastIndex) add(hGap(7))
            }
        }
    }

    private fun requestSearch() {
        val rawQuery = search.text
        val parsed = parsePalSearchInput(rawQuery)
        // Input that is not ready clears the list and cancels the controller's search instead of
        // querying. The status tells an empty input apart from one that is too short.
        if (!parsed.ready) {
            progress.isVisible = false
            status.text = when {
                parsed.normalized.isBlank() -> "Поиск начинается сразу по локальным данным"
                else -> "Введите минимум 2 символа"
            }
            renderPrompt()
            controller.cancelGlobalSearch()
            return
        }
        // Passes the raw text; the controller may call back several times per query, e.g. local
        // hits first and the network result later.
        controller.searchGlobal(rawQuery, selectedScope) { state ->
            renderState(state)
        }
    }

    private fun renderState(state: PalGlobalSearchState) {
        // Ignores callbacks that arrive after the dialog has been disposed.
        if (!dialog.isDisplayable) return
        val parsed = parsePalSearchInput(search.text)
        // Drops stale states: typing "ab" then "abc" makes a late "ab" state mismatch the current
        // normalized text, so it never overwrites newer results. The same applies to a scope that
        // has since changed.
        if (state.query != parsed.normalized || state.scope != selectedScope) return

        progress.isVisible = state.loading
        val count = state.results.users.size + state.results.conversations.size
        status.foreground = if (state.errorMessage == null) PalColors.MUTED else PalColors.DANGER
        // The status is picked in this order: loading with local hits, loading with none, error,
        // no hits, cache hit, plain count. E.g. loading with 3 local hits reads "Найдено локально:
        // 3 · проверяю всю сеть…".
        status.text = when {
            state.loading && count > 0 -> "Найдено локально: $count · проверяю всю сеть…"
            state.loading -> "Ищу по всей сети ПалКонт…"
            state.errorMessage != null -> state.errorMessage
            count == 0 -> "Совпадений нет"
            state.fromCache -> "Найдено: $count · мгновенный результат"
            else -> "Найдено: $count"
        }
        rebuildResults(state)
    }

    private fun rebuildResults(state: PalGlobalSearchState) {
        results.removeAll()
        resultButtons.clear()
        val users = state.results.users
        val conversations = state.results.conversations
        // With nothing found, the message depends on whether a remote search is still running.
        if (users.isEmpty() && conversations.isEmpty()) {
            results.add(messagePanel(
                title = if (state.loading) "Проверяем сеть ПалКонт" else "Ничего не найдено",
                description = if (state.loading) {
                    "Локальных совпадений нет, удалённый поиск продолжается."
                } else {
                    "Попробуйте название, имя или @логин."
                }
            ))
        } else {
            // Groups appear in the order people, chats and groups, then channels, and
            // resultButtons follows that order, so Enter opens the first person if there is one.
            if (users.isNotEmpty()) {
                addGroup("Люди", users.size) {
                    users.forEach(::addUser)
                }
            }
            // Only the kind "channel" is split out; every other kind, unknown ones included, lands
            // under chats and groups.
            val chats = conversations.filterNot { it.kind == "channel" }
            val channels = conversations.filter { it.kind == "channel" }
            if (chats.isNotEmpty()) {
                addGroup("Чаты и группы", chats.size) {
                    chats.forEach(::addConversation)
                }
            }
            if (channels.isNotEmpty()) {
                addGroup("Каналы", channels.size) {
                    channels.forEach(::addConversation)
                }
            }
        }
        results.revalidate()
        results.repaint()
    }

    /**
     * Clearing resultButtons here makes Down and Enter do nothing until results arrive.
     */
    private fun renderPrompt() {
        results.removeAll()
        resultButtons.clear()
        results.add(messagePanel(
            title = "Найдите нужное пространство",
            description =
                "Поиск одновременно проверяет открытые каналы, группы, людей " +
                "и уже загруженные диалоги."
        ))
        results.revalidate()
        results.repaint()
    }

    private fun addGroup(groupTitle: String, count: Int, content: () -> Unit) {
        // The gap is added only after earlier content, so the first group has no gap above it.
        if (results.componentCount > 0) results.add(vGap(8))
        results.add(JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(10, 14, 5, 14)
            add(label(groupTitle, 11, PalColors.DEEP_BLUE, bold = true), BorderLayout.WEST)
            add(label(count.toString(), 10, PalColors.MUTED, bold = true), BorderLayout.EAST)
        })
        content()
    }

    private fun addUser(user: PalUser) {
        val subtitle = buildList {
            // trimStart removes every leading @, so the handle always shows exactly one, e.g.
            // "@@anna" becomes "@anna".
            add("@${user.handle.trimStart('@')}")
            if (user.online) add("в сети")
            user.dating.city?.takeIf { it.isNotBlank() }?.let { add(it) }
            // Long bios are cut to 72 characters to keep the row to a single line of parts.
            user.bio?.takeIf { it.isNotBlank() }?.let { add(it.take(72)) }
        }.joinToString(" · ")
        // No trailing title is passed, so user rows show the default "Написать".
        addResultButton(
            title = user.displayName.ifBlank { "Пользователь ПалКонт" },
            subtitle = subtitle,
            icon = JLabel(userAvatarIcon(controller, user, 42)),
            action = {
                dialog.dispose()
                controller.startDirectConversation(user)
            }
        )
    }

    private fun addConversation(conversation: PalConversation) {
        val kindTitle = when (conversation.kind) {
            "direct" -> "личный диалог"
            "group" -> "группа"
            "channel" -> "канал"
            else -> "чат"
        }
        // Parts are joined with " · ", and blank or missing handle and description are skipped.
        val subtitle = buildList {
            conversation.publicHandle?.takeIf { it.isNotBlank() }?.let {
                add("@${it.trimStart('@')}")
            }
            add(kindTitle)
            // The member count is shown only when it is positive.
            if (conversation.memberCount > 0) {
                add("${formatCount(conversation.memberCount)} участников")
            }
            conversation.description?.takeIf { it.isNotBlank() }?.let { add(it.take(82)) }
        }.joinToString(" · ")
        // The "guest" role marks a space the user has not joined; such rows offer joining and ask
        // for confirmation first.
        val openTitle = if (conversation.role == "guest") "Вступить" else "Открыть"
        // If the join is declined, the lambda returns early and the dialog stays open with its
        // results.
        addResultButton(
            title = conversation.title.ifBlank { "Пространство ПалКонт" },
            subtitle = subtitle,
            icon = JLabel(conversationAvatarIcon(controller, conversation, 42)),
            trailingTitle = openTitle,
            action = {
                val joining = conversation.role == "guest"
                if (joining && !confirmAction(
                        dialog,
                        if (conversation.kind == "channel") {
                            "Вступить в канал?"
                        } else {
                            "Вступить в чат?"
                        },
                        "Пространство появится в вашем списке ПалКонт."
                    )
                ) return@addResultButton
                dialog.dispose()
                controller.openGlobalSearchConversation(conversation)
            }
        )
    }

    private fun addResultButton(
        title: String,
        subtitle: String,
        icon: JLabel,
        trailingTitle: String = "Написать",
        action: () -> Unit
    ) {
        val button = palSearchResultButton(title, subtitle, icon, trailingTitle, action)
        // Registers the row so keyboard navigation can reach it in display order.
        resultButtons += button
        results.add(button)
    }

    private fun messagePanel(title: String, description: String): JPanel {
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(72, 28, 72, 28)
            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                add(JLabel(LineIcon(Glyph.SEARCH, PalColors.BLUE, 36)).apply {
                    alignmentX = Component.CENTER_ALIGNMENT
                })
                add(vGap(14))
                add(rawLabel(title, 16, PalColors.INK, bold = true).apply {
                    alignmentX = Component.CENTER_ALIGNMENT
                })
                add(vGap(7))
                // Width and height are capped so the centered description wraps instead of
                // spanning the dialog.
                add(rawWrapText(description, 12, PalColors.MUTED, 3).apply {
                    alignmentX = Component.CENTER_ALIGNMENT
                    maximumSize = Dimension(470, 58)
                })
            }, BorderLayout.NORTH)
        }
    }

    private fun installKeyboardActions() {
        val rootPane = dialog.rootPane
        // Root-pane bindings for the focused window make Esc and Ctrl+K work whichever component
        // has focus.
        val inputs = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        inputs.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-global-search")
        inputs.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.CTRL_DOWN_MASK),
            "focus-global-search"
        )
        rootPane.actionMap.put("close-global-search", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                dialog.dispose()
            }
        })
        rootPane.actionMap.put("focus-global-search", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                search.requestFocusInWindow()
                search.selectAll()
            }
        })

        // These bindings live on the field itself, so Down and Enter reach results only while
        // typing in the search field.
        search.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "focus-first-result")
        search.actionMap.put("focus-first-result", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                resultButtons.firstOrNull()?.requestFocusInWindow()
            }
        })
        // Enter clicks the first row, running the same action as a mouse click, and does nothing
        // when there are no results.
        search.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open-first-result")
        search.actionMap.put("open-first-result", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent?) {
                resultButtons.firstOrNull()?.doClick()
            }
        })
    }
}
