/*
 * Shows the root search results for the desktop window. Each `update` builds a request key from
 * the snapshot and the search text; when the key changes it restarts the global and history
 * network searches, and for chat scope it may load contacts matched from the phonebook. Callbacks
 * are checked against a generation counter and a session fence, so replies for an older query, a
 * cleared panel or another account are dropped. `renderResults` merges conversations, contacts and
 * remote hits into sectioned buttons, rebuilds only when its inputs change, and keeps focus on the
 * same hit.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.event.ActionEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.KeyStroke
import drabenor.windows.model.DesktopRootSearchHit
import drabenor.windows.model.PalGlobalSearchState
import drabenor.windows.model.PalHistorySearchState
import drabenor.windows.model.PalSearchScope
import drabenor.windows.model.PalUser
import drabenor.windows.model.RootDestination
import drabenor.windows.model.buildDesktopRootSearchResults
import drabenor.windows.model.parsePalSearchInput
import drabenor.windows.model.rootSearchUsesNetwork
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

class RootSearchPanel(
    private val controller: DesktopController,
    private val search: JTextField,
    private val onOpenConversation: () -> Unit,
) : JPanel(BorderLayout()) {
    private val results = ScrollableColumn().apply { border = BorderFactory.createEmptyBorder(4, 9, 12, 9) }
    private val status = label("", 11, PalColors.MUTED)
    /**
     * Nulling `requestKey` makes the next key comparison in `update` fail, so both searches
     * restart, and nulling `contactsAttemptKey` lets the phonebook be tried again; nothing happens
     * until a snapshot exists.
     */
    private val retry = flatButton("Повторить") {
        requestKey = null
        contactsAttemptKey = null
        snapshot?.let { update(it, mode) }
    }
    /**
     * Hit buttons in display order, used by arrow-key movement and by Down and Enter on the search
     * field.
     */
    private val buttons = mutableListOf<JButton>()
    private var snapshot: DesktopSnapshot? = null
    private var account: DesktopSessionFence? = null
    private var mode = "all"
    private var requestKey: String? = null
    /**
     * Bumped for each new request and on `clear`: a search started at 4 is ignored once typing or
     * clearing moves this to 5.
     */
    private var generation = 0L
    private var active = false
    private var remote = PalGlobalSearchState()
    private var history = PalHistorySearchState()
    private var contacts: List<PalUser> = emptyList()
    private var contactsLoading = false
    private var contactsReady = false
    private var contactsAttemptKey: String? = null
    /**
     * Kept apart from `generation`, so a phonebook load survives query changes but is dropped on
     * an account change.
     */
    private var contactGeneration = 0L
    /**
     * Caches of the last render; the null and -1 starting values force the first render to build.
     */
    private var renderedHits: List<DesktopRootSearchHit>? = null
    private var renderedStatus = ""
    private var renderedMedia = -1L
    private var renderedGeneration = -1L

    init {
        isOpaque = false
        add(JPanel(BorderLayout(4, 0)).apply {
            isOpaque = false; border = BorderFactory.createEmptyBorder(2, 16, 4, 16)
            add(status, BorderLayout.CENTER)
            retry.isVisible = false; retry.font = palFont(11); add(retry, BorderLayout.EAST)
        }, BorderLayout.NORTH)
        add(scrollPane(results), BorderLayout.CENTER)
        // Enter on the field clicks the first hit and does nothing when there are no hits.
        bind(search, KeyEvent.VK_DOWN, "search-results") { buttons.firstOrNull()?.requestFocusInWindow() }
        bind(search, KeyEvent.VK_ENTER, "open-search-result") { buttons.firstOrNull()?.doClick() }
        bind(search, KeyEvent.VK_ESCAPE, "clear-root-search") { search.text = "" }
    }

    fun update(value: DesktopSnapshot, selectedMode: String) {
        // `&&` binds tighter, so state resets when the stored fence rejects the new session or
        // when there was no fence but a session has appeared.
        if (account?.matches(value.session) == false || account == null && value.session != null) {
            clear(); contactGeneration++; contacts = emptyList(); contactsReady = false; contactsLoading = false; contactsAttemptKey = null
        }
        account = value.session?.let { DesktopSessionFence.capture(it) }
        snapshot = value; mode = selectedMode; active = true
        val searchScope = if (value.destination == RootDestination.CHANNELS) PalSearchScope.CHANNELS else PalSearchScope.CHATS
        // If `searchConnectionReady` flips from false to true with the same text, the key changes
        // and the searches are sent again.
        val key = "${searchScope.apiValue}:$mode:${parsePalSearchInput(search.text).handleOnly}:" +
            "${parsePalSearchInput(search.text).normalized}:${value.searchConnectionReady}"
        // With an unchanged key the running searches are left alone and only a re-render follows.
        if (requestKey != key) {
            controller.cancelGlobalSearch(); controller.cancelHistorySearch(); requestKey = key; generation++
            val expected = generation; remote = PalGlobalSearchState(parsePalSearchInput(search.text).normalized, searchScope); history = PalHistorySearchState()
            // When the input is not ready or the mode does not use the network, `remote` and
            // `history` stay as the empty states set above.
            if (parsePalSearchInput(search.text).ready && rootSearchUsesNetwork(mode)) {
                controller.searchGlobal(search.text, searchScope) { if (current(expected)) { remote = it; renderResults() } }
                controller.searchHistory(search.text, searchScope) { if (current(expected)) { history = it; renderResults() } }
            }
        }
        if (searchScope == PalSearchScope.CHATS && parsePalSearchInput(search.text).ready && (rootSearchUsesNetwork(mode) || mode == "contacts")) loadContacts()
        renderResults()
    }

    fun clear() {
        // Cancellation is skipped when no search was started.
        if (active || requestKey != null) { controller.cancelGlobalSearch(); controller.cancelHistorySearch() }
        // The generation bump makes pending callbacks fail `current`, and resetting `renderedHits`
        // forces a rebuild even for identical hits.
        active = false; requestKey = null; generation++; remote = PalGlobalSearchState(); history = PalHistorySearchState()
        results.removeAll(); buttons.clear(); renderedHits = null
    }

    fun focusSearch() { search.requestFocusInWindow(); search.selectAll() }

    /**
     * Without a captured fence, a reply counts only while the controller also has no session.
     */
    private fun current(expected: Long): Boolean = active && generation == expected && (account?.matches(controller.session) ?: (controller.session == null))

    private fun currentBook(expected: Long, fence: DesktopSessionFence): Boolean = expected == contactGeneration && fence.matches(controller.session)

    private fun loadContacts() {
        // The phonebook is attempted at most once per search request.
        if (contactsReady || contactsLoading || account == null || contactsAttemptKey == requestKey) return
        // The attempt is recorded before the request, so a failed load is not retried until the
        // request key changes or Retry is pressed.
        contactsAttemptKey = requestKey
        contactsLoading = true; contactGeneration++; val expected = contactGeneration; val fence = account ?: return
        controller.loadContactBook { book, err ->
            if (!currentBook(expected, fence)) return@loadContactBook
            // A failed book load ends loading but leaves `contactsReady` false.
            if (err != null || book == null) { contactsLoading = false; return@loadContactBook }
            controller.matchContacts(book.book.contacts.flatMap { it.phoneHashes }.distinct()) { matches, matchError ->
                if (!currentBook(expected, fence)) return@matchContacts
                // A match error still keeps whatever `matches` arrived but leaves `contactsReady`
                // false.
                contactsLoading = false; contactsReady = matchError == null
                // One entry per user id, keeping the first seen.
                contacts = (matches ?: emptyMap()).values.map { it.user }.distinctBy { it.id }
                if (active) renderResults()
            }
        }
    }

    private fun renderResults() {
        val value = snapshot ?: return
        if (!active) return
        val parsed = parsePalSearchInput(search.text)
        val channels = value.destination == RootDestination.CHANNELS
        val scope = if (channels) PalSearchScope.CHANNELS else PalSearchScope.CHATS
        val hits = buildDesktopRootSearchResults(search.text, scope, mode, value.session?.user?.id, value.conversations, contacts, remote.results, history.results)
        val loading = remote.loading || history.loading
        val failed = remote.errorMessage != null || history.errorMessage != null
        // Loading wins over failure, and failure over the short-input hint; with 12 hits and
        // `hasMore` set the text shows the count plus a hint to refine the query.
        status.text = when {
            loading -> "Ищу по ПалКонт…"
            failed -> "Часть результатов недоступна"
            !parsed.ready && rootSearchUsesNetwork(mode) -> "По всей сети — от 2 символов"
            hits.isEmpty() -> "Совпадений нет"
            history.results.hasMore -> "Найдено: ${hits.size} · уточните запрос для остальных"
            else -> "Найдено: ${hits.size}"
        }
        val warning = listOfNotNull(remote.errorMessage, history.errorMessage).joinToString(" · ")
        // A null tooltip hides it when neither search reported an error.
        status.toolTipText = warning.ifBlank { null }
        retry.isVisible = failed
        // Skipping an unchanged rebuild keeps focus and scroll position while unrelated snapshots
        // arrive.
        if (renderedHits == hits && renderedStatus == status.text && renderedMedia == value.mediaRevision &&
            renderedGeneration == generation
        ) return
        renderedHits = hits; renderedStatus = status.text; renderedMedia = value.mediaRevision; renderedGeneration = generation
        // The focused hit's key is saved so focus can return to the same hit after the buttons are
        // replaced.
        val focusedHit = buttons.firstOrNull { it.isFocusOwner }?.getClientProperty("search-hit")
        results.removeAll(); buttons.clear()
        val sectionTitles = if (channels) listOf("Мои каналы", "Публикации", "Каналы ПалКонт")
            else listOf("Мои контакты и чаты", "Сообщения", "Люди и чаты ПалКонт")
        // `groupBy` keeps the order in which sections first appear, and `section` indexes the
        // three titles, so it must be 0, 1 or 2.
        hits.groupBy { it.section }.forEach { (section, sectionHits) ->
            results.add(JPanel(BorderLayout()).apply {
                isOpaque = false; maximumSize = Dimension(Int.MAX_VALUE, 30)
                border = BorderFactory.createEmptyBorder(8, 8, 3, 8)
                add(label(sectionTitles[section], 11, PalColors.DEEP_BLUE, true), BorderLayout.CENTER)
            })
            sectionHits.forEach { hit ->
                val avatar = hit.user?.let { userAvatarIcon(controller, it, 42) }
                    ?: hit.conversation?.let { conversationAvatarIcon(controller, it, 42) }
                    ?: AvatarIcon(hit.title, false, 42)
                // Captured per render, so a button left over from an older result set does nothing
                // when clicked.
                val steadyGeneration = generation
                val button = palSearchResultButton(hit.title, hit.subtitle, JLabel(avatar), null) {
                    if (current(steadyGeneration)) open(hit)
                }
                button.putClientProperty("search-hit", hit.key)
                buttons.add(button); bind(button, KeyEvent.VK_ENTER, "open-result") { button.doClick() }
                bind(button, KeyEvent.VK_ESCAPE, "clear-search") { search.text = ""; search.requestFocusInWindow() }
                bind(button, KeyEvent.VK_UP, "previous-result") { moveFocus(button, -1) }
                bind(button, KeyEvent.VK_DOWN, "next-result") { moveFocus(button, 1) }
                button.addFocusListener(object : FocusAdapter() {
                    override fun focusGained(event: FocusEvent) {
                        val bounds = button.bounds
                        // `scrollRectToVisible` takes button-local coordinates, hence the zero
                        // origin.
                        button.scrollRectToVisible(Rectangle(0, 0, bounds.width, bounds.height))
                    }
                })
                results.add(button)
            }
        }
        // With no hits the empty panel tells a running search apart from a finished one.
        if (hits.isEmpty()) results.add(emptyPanel(if (loading) "Идёт поиск" else "Ничего не найдено", if (loading) "Проверяем чаты, людей и публикации" else "Введите название, имя или @ник"))
        results.revalidate(); results.repaint()
        // If the saved hit is gone, focus is not restored.
        if (focusedHit != null) buttons.firstOrNull { it.getClientProperty("search-hit") == focusedHit }?.requestFocusInWindow()
    }

    private fun open(hit: DesktopRootSearchHit) {
        when {
            // A thread post id, when present, is the target; otherwise the message id is.
            hit.history != null -> { onOpenConversation(); controller.openHistoryHit(hit.history.conversationId, hit.history.threadPostId ?: hit.history.messageId, hit.history.messageId, hit.history.threadPostId); search.text = "" }
            // Profile-only hits open a dialog and keep the search text; other user hits start a
            // direct chat.
            hit.user != null -> if (hit.profileOnly) showUserProfileDialog(this, controller, hit.user) else { onOpenConversation(); controller.startDirectConversation(hit.user); search.text = "" }
            // Guest conversations show the profile dialog instead of opening.
            hit.conversation != null -> if (hit.conversation.role == "guest") {
                showConversationProfileDialog(this, controller, hit.conversation)
            } else {
                onOpenConversation(); controller.openGlobalSearchConversation(hit.conversation); search.text = ""
            }
        }
    }

    private fun moveFocus(button: JButton, delta: Int) {
        // From the first button, Up returns focus to the search field; past the last button,
        // `getOrNull` makes Down do nothing.
        val index = buttons.indexOf(button) + delta
        when { index < 0 -> search.requestFocusInWindow(); else -> buttons.getOrNull(index)?.requestFocusInWindow() }
    }

    private fun bind(component: JComponent, key: Int, name: String, action: () -> Unit) {
        // `inputMap` is the focused-component map, so each key fires only while that component has
        // focus and no modifier is held.
        component.inputMap.put(KeyStroke.getKeyStroke(key, 0), name)
        component.actionMap.put(name, object : AbstractAction() { override fun actionPerformed(event: ActionEvent) { action() } })
    }
}
