/*
 * Lets the user search a user directory and pick people to add to an existing conversation, then
 * submits them in one batch. load fetches the current member roster and runs a directory search.
 * Typing restarts a one-shot 300 ms timer that reruns the search. The roster and search callbacks
 * compare generation counters, so only the newest response changes state. render rebuilds the list
 * from the shared state fields, and updateStatus sets every label and enabled flag from them.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import java.awt.event.MouseAdapter
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalUser
import drabenor.windows.model.parsePalSearchInput
import drabenor.windows.state.DesktopController

/**
 * Each loader and the saver report back through a callback, and each defaults to the matching
 * DesktopController call. onSaved runs only when the saver reports success.
 */
internal class ConversationMemberPickerPanel(
    private val controller: DesktopController,
    private val conversation: PalConversation,
    private val rosterLoader: ((List<PalUser>?, String?) -> Unit) -> Unit = {
        controller.conversationMembers(conversation, it)
    },
    private val directoryLoader: (String, (List<PalUser>, String?) -> Unit) -> Unit = {
        query, done -> controller.findDirectoryUsers(query, done)
    },
    private val saver: (List<PalUser>, (Boolean, String?) -> Unit) -> Unit = { users, done ->
        controller.addConversationMembers(conversation, users, done)
    },
    private val onSaved: () -> Unit,
) : JPanel(BorderLayout(0, 10)), AutoCloseable {
    private val query = JTextField().apply {
        putClientProperty("JTextField.placeholderText", "Поиск по имени или нику")
        putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 17))
        preferredSize = Dimension(450, 40)
        accessibleContext.accessibleName = "Поиск участников"
    }

    private val model = DefaultListModel<PalUser>()
    private val candidates = JList(model)
    // Keyed by user id and kept in insertion order, so the saved list follows click order.
    private val selected = linkedMapOf<String, PalUser>()
    private val summary = label("Никто не выбран", 13, PalColors.MUTED)
    private val status = uiBodyText("Загружаем пользователей…", 14, PalColors.MUTED)
    private val retry = outlinedButton("Повторить") { load() }
    private val send = primaryButton("Добавить выбранных") { submit() }
    private val debounce = Timer(300) { findUsers() }

    // Ids of users already in the conversation. It stays empty until a roster load succeeds.
    private var roster = emptySet<String>()
    // Until this is true the list stays empty, and toggle and submit do nothing.
    private var rosterReady = false
    private var rosterError: String? = null
    private var users = emptyList<PalUser>()
    private var directoryError: String? = null
    private var directoryLoading = false
    private var saving = false
    private var saveError: String? = null
    // Each request captures the current value. A callback whose captured value no longer matches
    // is dropped.
    private var directoryGeneration = 0
    private var rosterGeneration = 0
    private var disposed = false

    init {
        background = PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(16, 20, 20, 20)

        val header = JPanel(BorderLayout(0, 7)).apply {
            isOpaque = false
            add(query, BorderLayout.NORTH)
            add(summary)
        }
        add(header, BorderLayout.NORTH)

        candidates.apply {
            background = PalColors.SURFACE
            fixedCellHeight = 62
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            accessibleContext.accessibleName = "Пользователи для добавления"
            // The highlight and checkbox come from the selected map, not from JList selection. The
            // last flag only marks the keyboard-focused cell.
            cellRenderer = ListCellRenderer<PalUser> { _, user, _, _, focused ->
                candidateRow(user!!, focused)
            }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(event: MouseEvent) {
                    // A double click fires a second event with clickCount 2, so it toggles only
                    // once.
                    if (!SwingUtilities.isLeftMouseButton(event) || event.clickCount != 1) return
                    val index = locationToIndex(event.point)
                    // locationToIndex returns the nearest cell even below the last row. The bounds
                    // check stops a click on empty space from toggling the last user.
                    if (index >= 0 &&
                        getCellBounds(index, index).contains(event.point)
                    ) {
                        toggle(model.getElementAt(index))
                    }
                }
            })
            // Enter and Space toggle the row chosen with the arrow keys.
            bind(this, "ENTER") { candidates.selectedValue?.let(::toggle) }
            bind(this, "SPACE") { candidates.selectedValue?.let(::toggle) }
        }
        add(JScrollPane(candidates).apply {
            border = null
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        })

        val footer = JPanel(BorderLayout(0, 9)).apply {
            isOpaque = false
            add(JPanel(BorderLayout(8, 0)).apply {
                isOpaque = false
                add(status)
                add(retry, BorderLayout.EAST)
            }, BorderLayout.CENTER)
            add(send, BorderLayout.SOUTH)
        }
        add(footer, BorderLayout.SOUTH)

        // Fires once per restart instead of polling.
        debounce.isRepeats = false
        // Each edit bumps the generation so any in-flight result is dropped. It clears results,
        // shows loading, and restarts the timer, so the search runs 300 ms after the last
        // keystroke.
        query.document.addDocumentListener(simpleDocumentListener {
            val generation = ++directoryGeneration
            users = emptyList()
            directoryError = null
            directoryLoading = true
            render()
            debounce.restart()
        })
        // The Down arrow moves focus from the search field to the first candidate, but only when
        // there is one.
        bind(query, "DOWN") {
            if (!model.isEmpty) {
                candidates.selectedIndex = 0
                candidates.requestFocusInWindow()
            }
        }
        render()
    }

    // Ignored during a save. The pending debounced search is stopped because findUsers is called
    // directly at the end. The roster and directory requests run side by side.
    fun load() {
        if (disposed || saving) return
        debounce.stop()
        val rosterGeneration = ++rosterGeneration
        rosterReady = false
        rosterError = null
        render()
        rosterLoader { loaded, error ->
            // Ignore responses from superseded requests.
            if (
                disposed ||
                rosterGeneration != this.rosterGeneration
            ) return@rosterLoader

            // A null list means failure. A null error then falls back to the default message.
            rosterReady = loaded != null
            rosterError = if (loaded == null) {
                error ?: "Не удалось загрузить участников"
            } else {
                null
            }
            roster = (loaded ?: emptyList()).mapTo(linkedSetOf()) { it.id }
            // Drops picks for users the fresh roster shows are already members.
            selected.keys.removeAll(roster)
            render()
        }
        findUsers()
    }

    private fun findUsers() {
        if (disposed) return
        val generation = ++directoryGeneration
        // Trimmed, and possibly blank. A blank query is still sent to the loader.
        val query = query.text.trim()
        directoryLoading = true
        directoryError = null
        render()
        directoryLoader(query) { found, error ->
            if (disposed) return@directoryLoader
            if (generation != directoryGeneration) return@directoryLoader
            directoryLoading = false
            directoryError = error
            // On success, duplicates by id are removed, keeping the first one, so ids a, b, a give
            // a, b. On error the list is emptied.
            users = if (error == null) found.distinctBy { it.id } else emptyList()
            render()
        }
    }

    // Does nothing during a save, before the roster is loaded, or for existing members.
    private fun toggle(user: PalUser) {
        if (
            disposed ||
            saving ||
            !rosterReady ||
            roster.contains(user.id)
        ) return
        // remove returns null when the id was absent, so that case adds the user, and any other
        // case removes them.
        if (selected.remove(user.id) == null) selected[user.id] = user
        saveError = null
        updateStatus()
        // Only the row look changes, so a repaint is enough and the model is not rebuilt.
        candidates.repaint()
    }

    private fun submit() {
        // Uses the same conditions as the send button's enabled state.
        if (disposed || saving || !rosterReady || selected.isEmpty()) return
        saving = true
        saveError = null
        updateStatus()
        candidates.repaint()
        // Sends a snapshot of the picks. If the save fails, the selection is kept so the user can
        // retry.
        saver(selected.values.toList()) { ok, error ->
            if (disposed) return@saver
            saving = false
            if (ok) {
                onSaved()
            } else {
                saveError = error ?: "Не удалось добавить участников"
                updateStatus()
                candidates.repaint()
            }
        }
    }

    private fun render() {
        // Remembers the focused user's id before clearing, so the keyboard position survives the
        // rebuild.
        val focused = candidates.selectedValue?.id
        model.clear()
        // The filter drops blank ids, current members and the signed-in user. The rest are sorted
        // by display name, ignoring case.
        if (rosterReady) {
            users
                .asSequence()
                .filter { user ->
                    user.id.isNotBlank() &&
                        !roster.contains(user.id) &&
                        user.id != controller.session?.user?.id
                }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.displayName })
                .forEach(model::addElement)
        }
        val restored = (0 until model.size).firstOrNull {
            model[it].id == focused
        }
        restored?.let { candidates.selectedIndex = it }
        updateStatus()
    }

    private fun updateStatus() {
        // A save error takes priority over a roster error, and a roster error over a directory
        // error.
        val error = saveError ?: rosterError ?: directoryError
        summary.text = if (selected.isEmpty()) {
            "Никто не выбран"
        } else {
            "Выбрано: ${selected.size}"
        }
        // The first matching case wins. For example, a save with no error shows the saving text
        // even while a search is still loading.
        val text = when {
            error != null -> error
            saving -> "Добавляем участников…"
            !rosterReady -> "Загружаем список участников…"
            directoryLoading -> "Ищем пользователей…"
            // When the search parser reports the trimmed text as not ready, the prompt asks for
            // more input.
            query.text.isNotBlank() &&
                !parsePalSearchInput(query.text.trim()).ready ->
                "Введите хотя бы два символа"
            // An empty list with a blank query is read as everyone already being a member.
            model.isEmpty -> if (query.text.isBlank()) {
                "Все доступные пользователи уже добавлены"
            } else {
                "Ничего не найдено"
            }
            else -> "Выберите одного или нескольких пользователей"
        }
        status.text = text
        status.foreground = if (error == null) PalColors.MUTED else PalColors.DANGER
        // Retry appears only for load failures. Save errors are retried with the send button.
        retry.isVisible = rosterError != null || directoryError != null
        retry.isEnabled = !saving
        send.isEnabled = !disposed && !saving && rosterReady && selected.isNotEmpty()
        query.isEnabled = !saving
        candidates.isEnabled = !saving && rosterReady
        revalidate()
        repaint()
    }

    // Builds a fresh panel on each paint. The checkbox only shows state, because renderer
    // components get no mouse events, and clicks are handled by the list's listener.
    private fun candidateRow(
        user: PalUser,
        focused: Boolean,
    ): JPanel = JPanel(BorderLayout(10, 0)).apply {
        background = if (selected.containsKey(user.id)) {
            PalColors.SURFACE_BLUE
        } else {
            PalColors.SURFACE
        }
        border = BorderFactory.createCompoundBorder(
            if (focused) {
                BorderFactory.createLineBorder(PalColors.BLUE)
            } else {
                BorderFactory.createEmptyBorder(1, 1, 1, 1)
            },
            BorderFactory.createEmptyBorder(5, 7, 5, 7),
        )
        add(JLabel(userAvatarIcon(controller, user, 40)), BorderLayout.WEST)
        add(ScrollableColumn().apply {
            add(rawLabel(user.displayName, 15, PalColors.INK, true))
            add(rawLabel("@${user.handle}", 13, PalColors.MUTED))
        })
        add(JCheckBox().apply {
            isOpaque = false
            isSelected = selected.containsKey(user.id)
            isEnabled = !saving
        }, BorderLayout.EAST)
    }

    // Setting disposed and bumping both generations turn late loader callbacks into no-ops. The
    // saver callback checks disposed.
    override fun close() {
        disposed = true
        directoryGeneration += 1
        rosterGeneration += 1
        debounce.stop()
        selected.clear()
        users = emptyList()
        roster = emptySet()
        model.clear()
    }
}
