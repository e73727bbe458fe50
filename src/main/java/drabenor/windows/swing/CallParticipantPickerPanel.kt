/*
 * Shows a searchable list of contacts and remote users for choosing a call participant, and sends
 * an invitation, rings, or copies an invite link through callbacks passed into the constructor.
 * Each edit to the query field bumps a generation counter and restarts a 300 ms one-shot timer
 * that runs find. load fetches contacts and then also runs find. Every async reply checks the
 * disposed flag and the generation it captured, so outdated replies are dropped. State changes end
 * in render, which rebuilds the list model and picks one status line. close marks the panel
 * disposed and bumps both counters, so any pending callback does nothing.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.UUID

import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

import drabenor.windows.localization.uiText
import drabenor.windows.model.PalCallInviteContact
import drabenor.windows.model.PalUser
import drabenor.windows.model.palCallInviteSearchResults
import drabenor.windows.model.parsePalSearchInput
import drabenor.windows.state.DesktopController

/**
 * The default ring calls onCall and reports an empty message, so the status line ends up blank
 * rather than showing a notice. contactsLoader and search default to the controller, and clipboard
 * defaults to the system clipboard.
 */
class CallParticipantPickerPanel(
    private val controller: DesktopController,
    private val excludedIds: Set<String>,
    private val onCall: (PalUser) -> Unit,
    private val copyLink: ((String?, String?) -> Unit) -> Unit,
    private val share: (PalUser, String, (Boolean?, String?) -> Unit) -> Unit,
    private val ring: (PalUser, String, (String?, String?) -> Unit) -> Unit = { user, _, done ->
        onCall(user)
        done("", null)
    },
    private val contactsLoader: ((List<PalCallInviteContact>?, String?) -> Unit) -> Unit =
        controller::loadCallInviteContacts,
    private val search: (String, (List<PalUser>?, String?) -> Unit) -> Unit =
        controller::searchCallInviteUsers,
    private val invitationOnly: Boolean = false,
    private val initialSentIds: Set<String> = emptySet(),
    private val clipboard: (String) -> Unit = { text ->
        Toolkit.getDefaultToolkit().systemClipboard.setContents(
            StringSelection(text),
            null,
        )
    },
) : JPanel(BorderLayout(0, 12)), AutoCloseable {
    // The placeholder and leading-icon client properties only take effect under look-and-feels
    // that recognise those keys.
    private val query = JTextField().apply {
        putClientProperty("JTextField.placeholderText", "Найти контакт")
        putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 19))
        font = palFont(15)
        preferredSize = Dimension(400, 44)
        accessibleContext.accessibleName = "Найти контакт"
    }
    // This button is added to the layout only when invitationOnly is false.
    private val copy = outlinedButton("Копировать ссылку") { copyInvitation() }.apply {
        icon = LineIcon(Glyph.LINK, PalColors.BLUE, 23)
        font = palFont(15)
        horizontalAlignment = SwingConstants.LEFT
        preferredSize = Dimension(400, 50)
    }
    // The model is cleared and refilled on every render.
    private val model = DefaultListModel<PalCallInviteContact>()
    private val list = JList(model)
    private val status = uiBodyText("Загружаем контакты…", 13, PalColors.MUTED)
    // Retry reruns the whole of load, so it fetches contacts again and repeats the current search.
    private val retry = outlinedButton("Повторить") { load() }

    private var contacts = emptyList<PalCallInviteContact>()
    private var remote = emptyList<PalUser>()
    private var contactsLoading = false
    private var searching = false
    // Allows one share, ring or copy at a time, and disables the list and the copy button while
    // one is running.
    private var actionBusy = false
    private var loadError: String? = null
    private var searchError: String? = null
    private var notice: String? = null
    // Holds the ids of users whose share succeeded. It blocks a second share and replaces the
    // handle with the sent label in the row.
    private val sent = initialSentIds.toMutableSet()
    // Stores operation ids under "ring:<id>" and "share:<id>". Repeated attempts for the same user
    // reuse one id, and the map is emptied only in close.
    private val requests = mutableMapOf<String, String>()

    // Every search callback compares this counter with the value it captured, so only the newest
    // search updates remote.
    private var generation = 0
    private var loadGeneration = 0
    private var disposed = false
    // The timer does not repeat, and restart on each keystroke means find runs 300 ms after the
    // last edit.
    private val debounce = Timer(300) { find() }.apply { isRepeats = false }

    init {
        background = if (invitationOnly) Color.WHITE else PalColors.SURFACE
        border = BorderFactory.createEmptyBorder(18, 20, 20, 20)
        add(
            JPanel(BorderLayout(0, 12)).apply {
                isOpaque = false
                add(query, BorderLayout.NORTH)
                if (!invitationOnly) add(copy)
            },
            BorderLayout.NORTH,
        )

        list.background = background
        list.fixedCellHeight = 72
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.accessibleContext.accessibleName =
            if (invitationOnly) "Мути со мной сквад: Enter — пригласить"
            else "Контакты: Enter — приглашение, Alt+Enter — звонок"
        // A new row panel is built for each cell. Values are assumed to be non-null because the
        // model only ever holds rows from render.
        list.cellRenderer = ListCellRenderer { _, value, _, selected, focused ->
            row(value!!, selected, focused)
        }
        list.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                // Only single left-button clicks are handled.
                if (!SwingUtilities.isLeftMouseButton(event) || event.clickCount != 1) return
                val index = list.locationToIndex(event.point)
                // locationToIndex returns the nearest row even for clicks below the last one, so
                // the bounds check drops clicks in empty space.
                if (index < 0 || !list.getCellBounds(index, index).contains(event.point)) return
                // A click within 52 px of the right edge rings instead of inviting. For example,
                // at width 400 any x of 348 or more rings, unless invitationOnly is set.
                act(
                    list.model.getElementAt(index).user,
                    requestCall = !invitationOnly && event.x >= list.width - 52,
                )
            }
        })
        // Enter always invites. Alt+Enter rings, or invites when invitationOnly is set.
        bind(list, "ENTER") { list.selectedValue?.let { act(it.user, requestCall = false) } }
        bind(list, "alt ENTER") { list.selectedValue?.let { act(it.user, requestCall = !invitationOnly) } }
        add(JScrollPane(list).apply {
            border = null
            background = this@CallParticipantPickerPanel.background
            viewport.background = background
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        })
        add(JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            add(status)
            add(retry, BorderLayout.EAST)
        }, BorderLayout.SOUTH)

        // Old remote results are cleared at once and the counter is bumped, so any search still in
        // flight is ignored. The searching state is shown only when the input is ready to be
        // searched.
        query.document.addDocumentListener(simpleDocumentListener {
            generation += 1
            remote = emptyList()
            searchError = null
            searching = parsePalSearchInput(query.text).ready
            render()
            debounce.restart()
        })
        // Down arrow moves focus from the query field to the first row, when the list has any
        // rows.
        bind(query, "DOWN") {
            if (!model.isEmpty) {
                list.selectedIndex = 0
                list.requestFocusInWindow()
            }
        }
        // The first render shows the loading text, but no fetch starts until the owner calls load.
        render()
    }

    fun load() {
        if (disposed) return
        // Only the reply to the latest load call is applied; earlier replies return early.
        val requestGeneration = ++loadGeneration
        contactsLoading = true
        loadError = null
        render()
        contactsLoader { loaded, error ->
            if (disposed || requestGeneration != loadGeneration) return@contactsLoader
            contactsLoading = false
            contacts = loaded.orEmpty()
            loadError = error
            render()
        }
        // A search also runs here, so the results shown match the query that is already typed.
        find()
    }

    // Taking a new generation here cancels any earlier search. When the input is not ready, remote
    // results are cleared and no request is sent.
    private fun find() {
        if (disposed) return
        val requestGeneration = ++generation
        val normalized = parsePalSearchInput(query.text)
        if (!normalized.ready) {
            searching = false
            remote = emptyList()
            render()
            return
        }
        searching = true
        searchError = null
        render()
        // When the input is handle-only, it gets an "@" prefix. For example, "anna" becomes
        // "@anna".
        search((if (normalized.handleOnly) "@" else "") + normalized.normalized) { results, error ->
            if (disposed || requestGeneration != generation) return@search
            searching = false
            remote = results.orEmpty()
            searchError = error
            render()
        }
    }

    private fun act(user: PalUser, requestCall: Boolean) {
        // Users in excludedIds are ignored. The ring path skips the sent check, so a user who was
        // already invited can still be rung.
        if (disposed || actionBusy || user.id in excludedIds) return
        if (requestCall) {
            actionBusy = true
            notice = null
            render()
            val operation = requests.getOrPut("ring:${user.id}") { "call-invite:${UUID.randomUUID()}" }
            ring(user, operation) { message, error ->
                if (disposed) return@ring
                actionBusy = false
                notice = error ?: message
                render()
            }
            return
        }
        if (user.id in sent) return
        actionBusy = true
        notice = null
        render()
        // The share key is separate from the ring key, so ringing and sharing to the same user use
        // different operation ids.
        val operation = requests.getOrPut("share:${user.id}") { UUID.randomUUID().toString() }
        share(user, operation) { ok, error ->
            if (disposed) return@share
            actionBusy = false
            // Only a result of exactly true counts as sent; both null and false are treated as
            // failure.
            if (ok == true) sent += user.id
            notice = if (ok == true) "Приглашение отправлено" else error ?: "Не удалось отправить приглашение"
            render()
        }
    }

    private fun copyInvitation() {
        if (disposed || actionBusy) return
        actionBusy = true
        notice = null
        render()
        // With no url, the error is shown, or a default message if there is none. Writing to the
        // clipboard can throw, for instance when the system clipboard is unavailable, so it is
        // wrapped and turned into a failure notice.
        copyLink { url, error ->
            if (disposed) return@copyLink
            actionBusy = false
            notice = if (url == null) {
                error ?: "Не удалось получить ссылку"
            } else {
                runCatching {
                    clipboard(url)
                    "Ссылка скопирована"
                }.getOrDefault("Не удалось скопировать ссылку")
            }
            render()
        }
    }

    // The selection is restored by user id after the model is rebuilt. If that user is no longer
    // listed, nothing is selected.
    private fun render() {
        val selected = list.selectedValue?.user?.id
        val results = palCallInviteSearchResults(
            input = parsePalSearchInput(query.text),
            contacts = contacts,
            globalUsers = remote,
            excludedUserIds = excludedIds,
            callsOnly = !invitationOnly,
        )
        // Global users are wrapped with an empty names list, so their rows fall back to
        // displayName.
        val rows = results.contacts + results.global.map { PalCallInviteContact(it, emptyList()) }
        model.clear()
        rows.forEach(model::addElement)
        rows.indexOfFirst { it.user.id == selected }.takeIf { it >= 0 }?.let { list.selectedIndex = it }
        // Status priority is the notice, then the load error, then the search error, then busy,
        // loading or searching, and last the empty-list text.
        status.text = notice ?: loadError ?: searchError ?: when {
            actionBusy -> "Готовим приглашение…"
            contactsLoading -> "Загружаем контакты…"
            searching -> "Ищем пользователей…"
            // A blank query with no rows means there are no contacts; otherwise the search found
            // nothing.
            model.isEmpty -> if (query.text.isBlank()) "Контактов пока нет" else "Ничего не найдено"
            else -> ""
        }
        copy.isEnabled = !actionBusy
        list.isEnabled = !actionBusy
        retry.isVisible = loadError != null || searchError != null
        revalidate()
        repaint()
    }

    private fun row(contact: PalCallInviteContact, selected: Boolean, focused: Boolean): JPanel {
        val user = contact.user
        return JPanel(BorderLayout(12, 0)).apply {
            background = if (selected) PalColors.SURFACE_BLUE else this@CallParticipantPickerPanel.background
            border = BorderFactory.createCompoundBorder(
                if (focused) BorderFactory.createLineBorder(PalColors.BLUE)
                else BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
                BorderFactory.createEmptyBorder(8, 4, 8, 4),
            )
            add(JLabel(userAvatarIcon(controller, user, 48)), BorderLayout.WEST)
            add(JPanel(GridLayout(2, 1, 0, 3)).apply {
                isOpaque = false
                // The row shows the first contact name when there is one, and displayName
                // otherwise.
                add(rawLabel(contact.names.firstOrNull() ?: user.displayName, 16, PalColors.INK, bold = true))
                add(boundLabel(13, PalColors.MUTED) {
                    if (user.id in sent) uiText("Приглашение отправлено") else "@${user.handle}"
                })
            })
            // This 44 px icon sits inside the 52 px right-hand strip that mouseClicked treats as a
            // ring click.
            add(JLabel(LineIcon(Glyph.PLUS, PalColors.BLUE, 24), SwingConstants.CENTER).apply {
                preferredSize = Dimension(44, 44)
                toolTipText = if (invitationOnly) "Пригласить" else "Позвонить"
            }, BorderLayout.EAST)
        }
    }

    // close does not call render. Only the model is cleared, so the labels keep their last text.
    override fun close() {
        disposed = true
        // Invalidate pending request callbacks.
        generation += 1
        loadGeneration += 1
        // Stopping the timer keeps a pending debounced find from firing after close.
        debounce.stop()
        contacts = emptyList()
        remote = emptyList()
        requests.clear()
        sent.clear()
        model.clear()
    }
}
