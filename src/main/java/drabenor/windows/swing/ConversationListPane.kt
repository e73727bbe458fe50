/*
 * Builds the left column of the conversation workspace and keeps it in step with each
 * DesktopSnapshot passed to render. The stored snapshot drives everything. render updates the
 * header, placeholder, stories and tabs, then refreshBody picks one of three CardLayout cards: the
 * conversation list, root search or bots. The choice depends on the current section and the
 * trimmed search text. The section is kept per destination in two maps: sections holds the visible
 * tab, including the auxiliary mail and services tabs, and listSections holds the last ordinary
 * tab to fall back to. Every search edit re-runs refreshBody, and the list is rebuilt only when a
 * fingerprint of its inputs changes.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import drabenor.windows.model.PalConversation
import drabenor.windows.model.RootDestination
import drabenor.windows.model.belongsTo
import drabenor.windows.model.rootSearchModeMatches
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/**
 * The chats/channels column of the conversation workspace: header, search, stories, section tabs
 * and the conversation rows of the current destination. Typed text switches the column to the
 * root search; the bots and services tabs show their own lists; the mail tab opens the mailbox.
 */
internal class ConversationListPane(
    private val controller: DesktopController,
    onSettings: () -> Unit,
    private val onMail: () -> Unit,
    private val onArkPage: (ArkWorkspacePage) -> Unit,
    private val onConversation: () -> Unit,
) : JPanel(BorderLayout()) {
    private val sectionPicker = BrandSectionPicker(controller, onSettings)
    /**
     * Bottom bar whose choice is handed straight to controller.selectDestination; render marks the
     * current destination on it.
     */
    private val mainNavigation = MainSectionNavigation(controller::selectDestination)
    private val title = label("", 23, PalColors.DEEP_BLUE, true)
    private val search = JTextField()
    private val vipStories = VipStoriesPane(controller)
    /**
     * Tab strip; a tab click lands in selectSection, which stores the key for the current
     * destination.
     */
    private val navigation = TopSectionNavigation(::selectSection)
    /**
     * Before the first render snapshot is null and the click does nothing; otherwise the dialog
     * opens for the current destination.
     */
    private val create = sectionAction("Новое пространство") {
        val value = snapshot ?: return@sectionAction
        showCreateConversationDialog(this, controller, value.destination)
    }
    /**
     * Lists only archived conversations of the current destination, which are exactly the ones
     * visibleConversations leaves out of the list.
     */
    private val archive = sectionAction("Архив", Glyph.ARCHIVE) {
        val value = snapshot ?: return@sectionAction
        showArchivedConversationsDialog(
            this,
            controller,
            value.conversations.filter { it.archived && it.belongsTo(value.destination) },
        )
    }
    /**
     * Trailing action that renderNavigation adds only while the contacts tab is selected.
     */
    private val phoneBook = sectionAction("Телефонная книга", Glyph.PEOPLE) {
        showContactsWorkspace(this, controller)
    }
    /**
     * Receives this pane's search field; focusSearch delegates to it, and refreshBody passes it
     * the current section whenever the query is non-empty.
     */
    private val rootSearch = RootSearchPanel(controller, search) { onConversation() }
    private val bots = BotsPanel(controller, { onConversation() })
    /**
     * Column of rows that rebuildList empties and refills; it sits inside a scroll pane in the
     * body's "list" card.
     */
    private val list = ScrollableColumn()
    private val bodyCards = CardLayout()
    private val body = JPanel(bodyCards)
    /**
     * Name of the card last shown; because it starts empty, the first showBody call always
     * switches and repaints.
     */
    private var visibleBody = ""
    /**
     * Last rendered snapshot; it is null until render first runs, and every action and refresh
     * returns early while it is null.
     */
    private var snapshot: DesktopSnapshot? = null
    /** Section tab per destination, so chats and channels keep their own choice. */
    private val sections = mutableMapOf(
        RootDestination.CHATS to "subscriptions",
        RootDestination.CHANNELS to "subscriptions",
    )
    /** The list section to return to when an auxiliary tab (mail, services) is left. */
    private val listSections = mutableMapOf(
        RootDestination.CHATS to "subscriptions",
        RootDestination.CHANNELS to "subscriptions",
    )
    /**
     * Fingerprint of the inputs behind the current rows; it starts empty, so the first rebuild
     * never matches it.
     */
    private var listFingerprint = ""

    init {
        background = PalColors.SURFACE
        // Draws a one-pixel line on the right edge only, separating the column from the workspace
        // beside it.
        border = BorderFactory.createMatteBorder(0, 0, 0, 1, PalColors.LINE)
        add(JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(0, 8, 10, 15)
            add(sectionPicker)
            add(vGap(3))
            add(JPanel(BorderLayout()).apply {
                isOpaque = false; alignmentX = LEFT_ALIGNMENT
                add(JPanel(FlowLayout(FlowLayout.LEFT, 1, 0)).apply {
                    isOpaque = false
                    add(title)
                }, BorderLayout.CENTER)
            })
            add(vGap(11))
            search.apply {
                alignmentX = LEFT_ALIGNMENT
                preferredSize = Dimension(330, 40)
                // Pinning maximumSize to the preferred size stops BoxLayout from stretching the
                // field across the column.
                maximumSize = preferredSize
                font = palFont(13)
                enableSearchClearButton()
                putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 17))
                putClientProperty("FlatLaf.style", "arc: 20; margin: 5,10,5,10")
            }
            add(search)
            add(vGap(12))
            add(vipStories)
            add(vGap(8))
            add(navigation)
        }, BorderLayout.NORTH)
        list.apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(4, 9, 12, 9)
        }
        body.isOpaque = false
        // These card names are the ones that showBody and refreshBody switch between.
        body.add(scrollPane(list), "list")
        body.add(rootSearch, "search")
        body.add(bots, "bots")
        add(body, BorderLayout.CENTER)
        add(mainNavigation, BorderLayout.SOUTH)
        // Every insert or removal in the search field re-chooses the body, so typing moves between
        // the list and search cards without a render.
        search.document.addDocumentListener(simpleDocumentListener { refreshBody() })
    }

    fun render(value: DesktopSnapshot) {
        // Compared before snapshot is replaced; on the first render the old value is null, which
        // counts as a change and clears the search.
        val destinationChanged = snapshot?.destination != value.destination
        snapshot = value
        // Clearing the text fires the document listener, whose refreshBody already sees the new
        // snapshot; a search does not carry over to another destination.
        if (destinationChanged) search.text = ""
        sectionPicker.render(value)
        mainNavigation.render(value.destination)
        val channel = value.destination == RootDestination.CHANNELS
        title.text = if (channel) "Каналы" else "Чаты"
        search.putClientProperty(
            "JTextField.placeholderText",
            if (channel) "Найти канал или публикацию" else "Найти чат, человека или сообщение",
        )
        vipStories.render(value)
        // Runs before refreshBody because renderNavigation may replace an unknown section with
        // subscriptions, and the body must be built from the corrected key.
        renderNavigation(value)
        refreshBody()
    }

    /** Puts the caret into the search field; typing then searches. */
    fun focusSearch() {
        rootSearch.focusSearch()
    }

    /** Drops the search text and any running search, e.g. when the explore workspace takes over. */
    fun deactivateSearch() {
        // The text is set only when there is some, so an empty field triggers no listener refresh;
        // both panels are cleared either way.
        if (search.text.isNotEmpty()) search.text = ""
        rootSearch.clear()
        bots.clear()
    }

    /**
     * Called when the conversation card shows again after mail or a services page: an auxiliary
     * tab returns to the list section chosen before it.
     */
    fun leaveAuxiliaryMode() {
        val destination = snapshot?.destination ?: return
        val section = sections[destination] ?: return
        // Only mail and services are auxiliary; an ordinary tab is left as it is.
        if (section !in AUXILIARY_SECTIONS) return
        // Example: on chats the user picked list tab X and then mail; sections holds mail and
        // listSections holds X, so this restores X.
        sections[destination] = listSections[destination] ?: "subscriptions"
        snapshot?.let {
            renderNavigation(it)
            refreshBody()
        }
    }

    private fun currentSection(value: DesktopSnapshot): String =
        sections[value.destination] ?: "subscriptions"

    private fun selectSection(key: String) {
        val value = snapshot ?: return
        sections[value.destination] = key
        // Auxiliary keys are never stored in listSections, so it always holds a tab that shows
        // conversation rows.
        if (key !in AUXILIARY_SECTIONS) listSections[value.destination] = key
        renderNavigation(value)
        refreshBody()
        // onMail is called only after the body is refreshed, so the list behind the mailbox
        // already shows the remembered list tab.
        if (key == "mail") onMail()
    }

    private fun renderNavigation(value: DesktopSnapshot) {
        val channel = value.destination == RootDestination.CHANNELS
        val tabs = conversationSectionTabs(channel)
        // A stored key that is not among this destination's tabs falls back to subscriptions, and
        // the next step writes it back so currentSection agrees with the highlighted tab.
        val section = currentSection(value).takeIf { key -> tabs.any { it.key == key } } ?: "subscriptions"
        sections[value.destination] = section
        // The trailing actions keep a fixed order: phone book (contacts tab only), then create,
        // then archive.
        val trailing = buildList {
            if (section == "contacts") add(phoneBook)
            add(create)
            add(archive)
        }
        navigation.render(tabs, section, trailing)
    }

    /** Chooses what the body shows: search results, bots, services or conversation rows. */
    private fun refreshBody() {
        val value = snapshot ?: return
        val section = currentSection(value)
        val query = search.text.trim()
        // The bots tab wins over a query, and its typed text filters the bots panel instead of
        // opening root search. Otherwise any non-blank trimmed text shows search results for the
        // current section, and only blank text shows the list.
        when {
            section == "bots" -> {
                rootSearch.clear()
                showBody("bots")
                bots.update(value, query)
            }
            query.isNotEmpty() -> {
                bots.clear()
                showBody("search")
                rootSearch.update(value, section)
            }
            else -> {
                rootSearch.clear()
                bots.clear()
                showBody("list")
                // While the mailbox is open the column keeps the list chosen before it.
                rebuildList(value, if (section == "mail") listSections[value.destination] ?: "subscriptions" else section)
            }
        }
    }

    private fun showBody(name: String) {
        // Skips revalidate and repaint when the requested card is already visible, which is the
        // common case while typing.
        if (visibleBody == name) return
        visibleBody = name
        bodyCards.show(body, name)
        body.revalidate()
        body.repaint()
    }

    /**
     * Rows for one section in display order; sortedByDescending on a Boolean is stable, so [a,
     * pinned b, c] comes out as [b, a, c].
     */
    private fun visibleConversations(value: DesktopSnapshot, section: String): List<PalConversation> {
        val channel = value.destination == RootDestination.CHANNELS
        // Archived rows and rows of the other destination are dropped first, then the section
        // filter from rootSearchModeMatches is applied.
        return value.conversations
            .filter { !it.archived && it.belongsTo(value.destination) }
            .filter { rootSearchModeMatches(it, section, channel) }
            // Pinned first; otherwise the order the server gave is kept.
            .sortedByDescending { it.pinned }
    }

    private fun rebuildList(value: DesktopSnapshot, section: String) {
        val activeId = value.activeConversation?.id
        // The key holds everything that changes the rows: destination, section, active id, loading
        // flag and media revision. Except for services, it then appends each visible
        // conversation's hashCode in order. Example: "CHATS/subscriptions/42/false/3|" followed by
        // the hash list.
        val fingerprint = buildString {
            append(value.destination).append('/').append(section).append('/').append(activeId)
            append('/').append(value.loadingContent).append('/').append(value.mediaRevision).append('|')
            // Service rows do not depend on conversations, so conversations stay out of the key
            // and new messages do not rebuild the services list.
            if (section == "services") return@buildString
            visibleConversations(value, section).forEach { append(it.hashCode()).append(',') }
        }
        // With unchanged inputs the existing row components are kept, so repeated snapshots and
        // search-field refreshes cause no rebuild.
        if (listFingerprint == fingerprint) return
        listFingerprint = fingerprint
        list.removeAll()
        if (section == "services") {
            // Every workspace page except MAIL gets a row, in enum order; the mailbox is reached
            // through the mail tab instead.
            ArkWorkspacePage.entries.filter { it != ArkWorkspacePage.MAIL }.forEach { list.add(serviceRow(it)) }
        } else {
            val conversations = visibleConversations(value, section)
            conversations.forEach { list.add(conversationRow(it, it.id == activeId)) }
            if (conversations.isEmpty()) {
                // Loading takes priority, so an empty list during loading reads as loading rather
                // than as empty.
                val title = when {
                    value.loadingContent -> "Загружаю…"
                    section == "subscriptions" -> "Пока пусто"
                    else -> "В разделе пока ничего нет"
                }
                val hint = if (value.destination == RootDestination.CHANNELS) {
                    "Создайте канал кнопкой «+» или найдите его в поиске"
                } else {
                    "Начните диалог кнопкой «+» или найдите собеседника в поиске"
                }
                list.add(emptyPanel(title, hint).apply {
                    // The fixed height stops the placeholder from filling the whole scroll area in
                    // the vertical BoxLayout.
                    preferredSize = Dimension(330, 260)
                    maximumSize = Dimension(Int.MAX_VALUE, 260)
                })
            }
        }
        list.revalidate()
        list.repaint()
    }

    private fun conversationRow(conversation: PalConversation, selected: Boolean) = ConversationButton {
        // Deferred so the click handling finishes before the workspace switches cards.
        SwingUtilities.invokeLater {
            controller.openConversation(conversation)
            onConversation()
        }
    }.apply {
        selectedConversation = selected
        layout = BorderLayout(11, 0)
        maximumSize = Dimension(Int.MAX_VALUE, 72)
        preferredSize = Dimension(330, 72)
        // Assigned as a lambda, so the actions are built from the captured conversation each time
        // it is called rather than here.
        popupActions = { conversationPopupActions(this@ConversationListPane, controller, conversation) }
        add(JLabel(conversationAvatarIcon(controller, conversation, 46)), BorderLayout.WEST)
        // The preview is the message text, or the first attachment's name when the text is blank.
        // Outside direct chats, a message from someone else gets a sender prefix, so "hi" from
        // sender S becomes "S: hi". With no last message, or a blank result, the conversation
        // description is used.
        val preview = conversation.lastMessage?.let { message ->
            val text = message.text.ifBlank { message.attachments.firstOrNull()?.name.orEmpty() }
            if (conversation.kind != "direct" && !message.mine && message.sender.displayName.isNotBlank()) {
                "${message.sender.displayName}: $text"
            } else {
                text
            }
        }.orEmpty().ifBlank { conversation.description }
        add(JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(conversation.title, 13, PalColors.INK, bold = true).apply {
                maximumSize = Dimension(220, 19)
            })
            add(vGap(4))
            // Line breaks become spaces and at most 72 characters are kept, so the preview stays
            // on one line.
            add(rawLabel(preview.replace('\n', ' ').take(72), 11, PalColors.MUTED).apply {
                maximumSize = Dimension(220, 17)
            })
        }, BorderLayout.CENTER)
        add(JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            // The last message's time is preferred, and with no message the conversation's
            // updatedAt is used; a blank value shows no time label.
            val time = conversation.lastMessage?.createdAt ?: conversation.updatedAt
            if (time.isNotBlank()) add(rawLabel(formatServerTime(time), 10, PalColors.MUTED))
            add(vGap(5))
            val badges = JPanel(FlowLayout(FlowLayout.RIGHT, 3, 0)).apply { isOpaque = false }
            if (conversation.pinned) badges.add(JLabel(LineIcon(Glyph.PIN, PalColors.MUTED, 14)))
            if (conversation.muted) badges.add(JLabel(LineIcon(Glyph.NOTIFICATIONS_OFF, PalColors.MUTED, 14)))
            // The "@" badge appears whenever addressedUnread is positive, beside any unread count.
            if (conversation.addressedUnread > 0) badges.add(label("@", 11, PalColors.BLUE, true))
            if (conversation.unread > 0) {
                // Muted conversations show their count in grey rather than blue.
                badges.add(label(formatCount(conversation.unread), 11, if (conversation.muted) PalColors.MUTED else PalColors.BLUE, true))
            }
            add(badges)
        }, BorderLayout.EAST)
    }

    private fun serviceRow(page: ArkWorkspacePage) = ConversationButton {
        // Deferred like conversation rows, so the click handling finishes before onArkPage
        // switches the workspace.
        SwingUtilities.invokeLater { onArkPage(page) }
    }.apply {
        layout = BorderLayout(11, 0)
        maximumSize = Dimension(Int.MAX_VALUE, 72)
        preferredSize = Dimension(330, 72)
        add(JLabel(LineIcon(page.glyph, PalColors.BLUE, 35)), BorderLayout.WEST)
        add(JPanel().apply {
            isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(rawLabel(page.title, 13, PalColors.INK, true))
            add(vGap(4))
            add(rawLabel(page.subtitle, 11, PalColors.MUTED).apply { maximumSize = Dimension(220, 17) })
        }, BorderLayout.CENTER)
    }

    private companion object {
        /**
         * These tabs do not show conversation rows themselves: selectSection never records them in
         * listSections, and leaveAuxiliaryMode returns from them.
         */
        val AUXILIARY_SECTIONS = setOf("mail", "services")
    }
}
