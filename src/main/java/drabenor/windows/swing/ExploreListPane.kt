/*
 * Builds the explore column that lists stores, squads (blogs) or media for whichever root
 * destination the current DesktopSnapshot shows. render() stores the snapshot and selected key,
 * swaps the matching section navigation into modeHost, and then calls rebuildList(). rebuildList()
 * rebuilds the rows only when a fingerprint of everything they depend on has changed. The search
 * field, sort box and favorites toggle write local state that rebuildList(), selectableKeys() and
 * requestMediaReload() all read. Personal media sections reload through
 * controller.selectMediaView, and blog searches are debounced and handed to onBlogCatalog. Rows
 * report clicks back through onSelect with prefixed keys such as "store:", "blog:" and "media:".
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.SwingUtilities
import javax.swing.Timer
import drabenor.windows.localization.localizeChoices
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalStore
import drabenor.windows.model.RootDestination
import drabenor.windows.model.userFacingSaveName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

/**
 * onSelect receives the prefixed key of the row the user picked. onOpenDomainWorkspace is kept
 * only as a constructor parameter.
 */
internal class ExploreListPane(
    private val controller: DesktopController,
    onSettings: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onOpenDomainWorkspace: (ArkWorkspacePage) -> Unit,
    private val onOpenMediaComments: (PalMediaItem, String) -> Unit
) : JPanel(BorderLayout()) {
    /**
     * Re-rendered from every snapshot in render().
     */
    private val sectionPicker = BrandSectionPicker(controller, onSettings)
    /**
     * Destination switches from the bottom bar go straight to the controller, which later calls
     * render() with the new destination.
     */
    private val mainNavigation = MainSectionNavigation(controller::selectDestination)
    private val title = label("", 23, PalColors.DEEP_BLUE, true)
    private val search = JTextField()
    /**
     * Uploads into the currently selected media section. On completion it forces a reload, so the
     * new file appears even though search and sort are unchanged.
     */
    private val mediaAdd = sectionAction("Добавить") {
        showMediaUploadDialog(this, controller, kind = selectedMediaSection) {
            requestMediaReload(force = true)
        }
    }
    /**
     * Offered in the toolbar only while the "video" section is active; see updateMediaControls().
     */
    private val mediaCircle = sectionAction("Записать ПалКруг", Glyph.VIDEO) {
        showMediaVideoNoteUploadAction(this, controller) {
            requestMediaReload(force = true)
        }
    }
    /**
     * Holds at most one navigation component at a time; render() swaps it when the destination
     * changes. The height is fixed at 52 px.
     */
    private val modeHost = JPanel(BorderLayout()).apply {
        isOpaque = false; alignmentX = LEFT_ALIGNMENT
        maximumSize = Dimension(Int.MAX_VALUE, 52)
        preferredSize = Dimension(330, 52)
    }
    private val mediaNavigation = TopSectionNavigation(::selectMediaSection)
    /**
     * Switching section cancels any pending catalog request and clears listFingerprint, which
     * forces a rebuild. It then asks for the new section's catalog with the current search text.
     */
    private val blogNavigation = TopSectionNavigation { section ->
        cancelPendingCatalog()
        selectedBlogSection = section
        renderBlogNavigation()
        listFingerprint = ""
        rebuildList()
        onBlogCatalog?.invoke(section, search.text)
    }
    /**
     * After the profile editor completes, this clears the search and jumps to "Мой блог". It then
     * requests that section with an empty query, so the new squad is listed.
     */
    private val blogCreate = sectionAction("Создать сквад") {
        showBlogProfileEditor(this, controller, null) {
            search.text = ""
            cancelPendingCatalog()
            selectedBlogSection = "Мой блог"
            renderBlogNavigation()
            onBlogCatalog?.invoke(selectedBlogSection, "")
        }
    }
    /**
     * Bumped by cancelPendingCatalog(). A deferred default request captured in render() fires only
     * if the value is still unchanged when it runs.
     */
    private var blogNavigationRevision = 0L
    private var selectedBlogSection = "Популярные"
    // Skips the default catalog request of the next render only.
    private var suppressNextDefaultCatalog = false
    /**
     * Receives (section, query). While it is null, every catalog request is silently dropped.
     */
    var onBlogCatalog: ((String, String) -> Unit)? = null
    private var storefront: StorefrontDetailPane? = null
    private val vipStories = VipStoriesPane(controller)
    /**
     * Matched against mediaLibrarySections by key; activeMediaSection() falls back to the first
     * section for an unknown key.
     */
    private var selectedMediaSection = "photo"
    private var selectedMediaSort = "newest"
    private var mediaFavoritesOnly = false
    /**
     * The init listener maps these by index: 0 → "newest", 1 → "oldest", 2 → "name". Reordering
     * the array means updating that mapping too.
     */
    private val mediaSort = JComboBox(arrayOf("Сначала новые", "Сначала старые", "По названию"))
        .localizeChoices().apply {
        font = palFont(13)
        preferredSize = Dimension(143, 34)
        maximumSize = preferredSize
        toolTipText = "Сортировка личной медиатеки"
    }
    /**
     * Its selected state is copied into mediaFavoritesOnly on every click.
     */
    private val mediaFavorites = JToggleButton(
        "Избранное", LineIcon(Glyph.STAR, PalColors.BLUE, 15)
    ).apply {
        font = palFont(13, true)
        foreground = PalColors.DEEP_BLUE
        preferredSize = Dimension(126, 34)
        isFocusPainted = false
        putClientProperty("FlatLaf.style", "arc: 16; borderWidth: 1; focusWidth: 0; " +
            "innerFocusWidth: 0; selectedBackground: #D8EAFB; hoverBackground: #E8F2FC")
    }
    private val mediaMore = outlinedButton("") { }.apply {
        icon = LineIcon(Glyph.MORE, PalColors.BLUE, 16)
        preferredSize = Dimension(40, 34)
        toolTipText = "Дополнительные действия медиатеки"
        accessibleContext.accessibleName = "Дополнительные действия медиатеки"
    }
    /**
     * Sort on the left, favorites stretching in the centre, more-actions on the right, in a single
     * 34 px row.
     */
    private val mediaTools = JPanel(BorderLayout(7, 0)).apply {
        isOpaque = false; alignmentX = LEFT_ALIGNMENT
        preferredSize = Dimension(330, 34)
        minimumSize = Dimension(330, 34)
        maximumSize = Dimension(Int.MAX_VALUE, 34)
        add(mediaSort, BorderLayout.WEST)
        add(mediaFavorites, BorderLayout.CENTER)
        add(mediaMore, BorderLayout.EAST)
    }
    private val mediaControls = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = LEFT_ALIGNMENT
        add(mediaTools)
    }
    /**
     * Rebuilt wholesale by rebuildList(); rows are never reused.
     */
    private val list = ScrollableColumn()
    private var snapshot: DesktopSnapshot? = null
    /**
     * The key last passed to render(). It marks the highlighted row and decides whether media
     * needs an automatic selection.
     */
    private var selectedKey = ""
    /**
     * A summary string of the inputs behind the last rebuild. Setting it to "" forces the next
     * rebuildList() to redraw.
     */
    private var listFingerprint = ""
    // The list is repainted whenever the snapshot's media revision changes.
    private var lastMediaRevision = -1L
    /**
     * 330 ms single-shot debounce: each restart postpones the request. It fires only if the pane
     * is still on BLOGS at that moment.
     */
    private val blogSearchTimer = Timer(330) {
        if (snapshot?.destination == RootDestination.BLOGS) {
            onBlogCatalog?.invoke(selectedBlogSection, search.text)
        }
    }.apply { isRepeats = false }
    /**
     * Debounces server-side media searches; requestMediaReload() re-checks the destination and
     * section when the timer fires.
     */
    private val mediaSearchTimer = Timer(330) { requestMediaReload() }.apply {
        isRepeats = false
    }

    init {
        background = PalColors.SURFACE
        // A 1 px line on the right edge only.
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
                maximumSize = preferredSize
                font = palFont(13)
                enableSearchClearButton()
                putClientProperty("JTextField.leadingIcon",
                    LineIcon(Glyph.SEARCH, PalColors.MUTED, 17))
                putClientProperty("FlatLaf.style", "arc: 20; margin: 5,10,5,10")
            }
            add(search)
            add(vGap(12))
            add(vipStories)
            add(vGap(8))
            add(modeHost)
            add(mediaControls)
        }, BorderLayout.NORTH)
        list.apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(4, 9, 12, 9)
        }
        add(scrollPane(list), BorderLayout.CENTER)
        add(mainNavigation, BorderLayout.SOUTH)
        // On every edit the list is first rebuilt locally, so already loaded items filter at once.
        // Then personal media and blog lookups are debounced. Store search goes to the controller
        // immediately, with no debounce.
        search.document.addDocumentListener(simpleDocumentListener {
            val current = snapshot
            if (current?.destination == RootDestination.MEDIA && activeMediaSection().personal) {
                mediaSearchTimer.restart()
            }
            rebuildList()
            if (snapshot?.destination == RootDestination.BLOGS) blogSearchTimer.restart()
            if (snapshot?.destination == RootDestination.STORES) controller.searchStores(search.text)
        })
        // Any change reloads personal media from the server with the new order.
        // requestMediaReload() ignores it outside personal media.
        mediaSort.addActionListener {
            selectedMediaSort = when (mediaSort.selectedIndex) {
                1 -> "oldest"
                2 -> "name"
                else -> "newest"
            }
            requestMediaReload()
        }
        mediaFavorites.addActionListener {
            mediaFavoritesOnly = mediaFavorites.isSelected
            requestMediaReload()
        }
        // The popup's contents depend on the active media section at the time of the click.
        mediaMore.addActionListener {
            showMediaLibraryActions(mediaMore)
        }
    }

    /**
     * Until this is called, the STORES destination shows no section navigation.
     */
    fun bindStorefront(value: StorefrontDetailPane) { storefront = value }
    /**
     * Clearing the snapshot turns rebuildList() and requestMediaReload() into no-ops. It also
     * makes the next render() treat its destination as changed, so the search resets and the
     * default requests fire again.
     */
    fun deactivate() {
        cancelPendingCatalog()
        mediaSearchTimer.stop(); snapshot = null
    }

    /**
     * The revision bump invalidates a deferred default blog request from render(). Stopping the
     * timer drops a debounced search request.
     */
    fun cancelPendingCatalog() {
        blogNavigationRevision++
        blogSearchTimer.stop()
    }

    /**
     * Resets to the "Популярные" section with an empty search and clears the fingerprint, so the
     * next render() rebuilds the list from scratch.
     */
    fun revealRequestedBlog() {
        selectedBlogSection = "Популярные"
        search.text = ""
        cancelPendingCatalog()
        // The next render skips its default catalog request and resets this flag.
        suppressNextDefaultCatalog = true
        listFingerprint = ""
    }
    /**
     * Throws NoSuchElementException if mediaLibrarySections is empty, because of first().
     */
    private fun activeMediaSection(): MediaLibrarySection =
        mediaLibrarySections.firstOrNull { it.key == selectedMediaSection }
            ?: mediaLibrarySections.first()

    /**
     * Does nothing for the section that is already active. Personal sections force a server
     * reload. Other sections are built locally from the service catalog, and their first key is
     * selected later via invokeLater if it differs from the current selection.
     */
    private fun selectMediaSection(sectionKey: String) {
        if (selectedMediaSection == sectionKey) return
        selectedMediaSection = sectionKey
        search.putClientProperty(
            "JTextField.placeholderText", "Поиск · ${activeMediaSection().title}"
        )
        updateMediaControls()
        listFingerprint = ""
        if (activeMediaSection().personal) requestMediaReload(force = true)
        else {
            rebuildList()
            // Without a snapshot there is nothing to select from, so the method stops after the
            // local rebuild.
            val current = snapshot ?: return
            selectableKeys(current).firstOrNull()?.let { key ->
                if (key != selectedKey) SwingUtilities.invokeLater { onSelect(key) }
            }
        }
    }

    /**
     * The popup opens directly below the anchor (y equals its height). The recording entry appears
     * only in the "video" section.
     */
    private fun showMediaLibraryActions(anchor: Component) {
        val section = activeMediaSection()
        val actions = buildList {
            if (section.key == "video") add(PopupAction(
                "Записать ПалКруг", Glyph.VIDEO
            ) {
                showMediaVideoNoteUploadAction(this@ExploreListPane, controller) {
                    controller.selectMediaView("video", search.text, selectedMediaSort, force = true)
                }
            })
            add(PopupAction("Плейлисты", Glyph.BOOKMARK) {
                showMediaPlaylistsAction(this@ExploreListPane, controller)
            })
            add(PopupAction("Обсуждение медиатеки", Glyph.CHAT) {
                showMediaDiscussionDialog(this@ExploreListPane, controller) {
                    controller.refresh()
                }
            })
            add(PopupAction("Обновить раздел", Glyph.REFRESH) {
                // Personal sections re-query their own view; other sections refresh the whole
                // controller state.
                if (section.personal) requestMediaReload(force = true) else controller.refresh()
            })
        }
        showPopupMenu(anchor, 0, anchor.height, actions)
    }
    /**
     * Rebuilds the tab strip and its action buttons for the active section: the recording button
     * only for the "video" key, the add button only for personal sections.
     */
    private fun updateMediaControls() {
        val section = activeMediaSection()
        // The toolbar stays mounted; only sort and favorites depend on the section.
        mediaTools.isVisible = true; mediaSort.isVisible = section.personal
        mediaFavorites.isVisible = section.personal
        mediaNavigation.render(
            mediaLibrarySections.map { SectionTab(it.key, it.title, it.glyph) },
            selectedMediaSection,
            buildList {
                if (section.key == "video") add(mediaCircle)
                if (section.personal) add(mediaAdd)
            }
        )
        // Needed because visibility changes alter the column's layout.
        mediaControls.revalidate()
        mediaControls.repaint()
    }

    /**
     * The create-squad button is offered only on the "Мой блог" tab.
     */
    private fun renderBlogNavigation() {
        blogNavigation.render(
            bloggerSectionTabs, selectedBlogSection,
            if (selectedBlogSection == "Мой блог") listOf(blogCreate) else emptyList()
        )
    }

    /**
     * Returns early without a snapshot, outside MEDIA, or for non-personal sections. favoritesOnly
     * is sent as true or null, never false, so an unset filter is simply omitted.
     */
    private fun requestMediaReload(force: Boolean = false) {
        val current = snapshot ?: return
        if (current.destination != RootDestination.MEDIA) return
        if (!activeMediaSection().personal) return
        controller.selectMediaView(
            selectedMediaSection, search.text, selectedMediaSort,
            favoritesOnly = mediaFavoritesOnly.takeIf { it }, force = force
        )
    }

    /**
     * Lists keys in display order. STORES covers every store in the snapshot. An empty personal or
     * service list yields a single placeholder, so there is always something to select; for
     * example, a "video" section with no items gives ["media-empty:video"].
     */
    fun selectableKeys(value: DesktopSnapshot): List<String> = when (value.destination) {
        RootDestination.STORES -> value.stores.map { "store:${it.id}" }
        RootDestination.BLOGS -> visibleBlogs(value).map { "blog:${it.id}" }
        RootDestination.MEDIA -> {
            val section = activeMediaSection()
            if (section.personal) {
                visibleMediaItems(value).map { "media:${it.id}" }
                    .ifEmpty { listOf("media-empty:${section.key}") }
            } else {
                // A service matches when its name or its description contains the trimmed query,
                // ignoring case; a blank query keeps every service.
                val query = search.text.trim()
                buildList {
                    // The "Трансляции" section gets one built-in entry ahead of its catalog
                    // services.
                    if (section.key == "Трансляции")
                        add("ПалЭфир")
                    addAll(mediaServiceCatalog[section.key].orEmpty())
                }.filter {
                    query.isBlank() || it.contains(query, true) ||
                        mediaServiceDescription(it, section.key).contains(query, true)
                }.map { mediaServiceKey(section.key, it) }.ifEmpty {
                    listOf("media-empty:${section.key}")
                }
            }
        }
        else -> emptyList()
    }
    /**
     * Only the "Мой блог" tab restricts the list to the user's own squads; the query is passed
     * through untrimmed.
     */
    private fun visibleBlogs(value: DesktopSnapshot): List<PalBlog> = squadCatalogProfiles(
        value.blogs, ownTeams = selectedBlogSection == "Мой блог", query = search.text
    )
    /**
     * Applies the section, the favorites filter and a case-insensitive match on title or artist,
     * then sorts. "name" compares lowercased titles, so "apple" comes before "Banana". Any other
     * sort value falls back to newest first by createdAt.
     */
    private fun visibleMediaItems(value: DesktopSnapshot): List<PalMediaItem> = value.media.items
        .asSequence()
        .filter { it.belongsToMediaSection(selectedMediaSection) }
        .filter { !mediaFavoritesOnly || it.favorite }
        .filter {
            val query = search.text.trim()
            query.isBlank() || it.title.contains(query, true) || it.artist.contains(query, true)
        }.let { items ->
            when (selectedMediaSort) {
                "oldest" -> items.sortedBy { it.createdAt }
                "name" -> items.sortedBy { it.title.lowercase() }
                else -> items.sortedByDescending { it.createdAt }
            }
        }.toList()

    /**
     * snapshot and selectedKey are set first because every later step reads them. Clearing a
     * non-empty search fires the document listener against the new snapshot, and for STORES that
     * issues searchStores("").
     */
    fun render(value: DesktopSnapshot, key: String) {
        val previous = snapshot
        // A null previous snapshot counts as a change, so the first render after creation or
        // deactivate() behaves like entering the destination.
        val destinationChanged = previous?.destination != value.destination
        snapshot = value
        selectedKey = key
        sectionPicker.render(value)
        mainNavigation.render(value.destination)
        if (destinationChanged) {
            search.text = ""
            blogSearchTimer.stop()
        }
        when (value.destination) {
            RootDestination.STORES -> {
                title.text = "Магазины"
                search.putClientProperty("JTextField.placeholderText", "Найти магазин")
            }
            RootDestination.BLOGS -> {
                title.text = "Сквад"
                search.putClientProperty("JTextField.placeholderText", "Найти сквад")
            }
            RootDestination.MEDIA -> {
                // For example, 40 loaded items with more available on the server give "Медиатека ·
                // 40+".
                title.text = "Медиатека · ${value.media.items.size}${if (value.media.hasMore) "+" else ""}"
                search.putClientProperty(
                    "JTextField.placeholderText", "Поиск · ${activeMediaSection().title}"
                )
            }
            else -> Unit
        }
        // The media toolbar takes up space only on the MEDIA destination.
        mediaControls.isVisible = value.destination == RootDestination.MEDIA
        // Picking the navigation also re-renders it: blog tabs for BLOGS, media tabs and toolbar
        // for MEDIA.
        val navigation = when (value.destination) {
            RootDestination.STORES -> storefront?.navigation
            RootDestination.BLOGS -> blogNavigation.also { renderBlogNavigation() }
            RootDestination.MEDIA -> mediaNavigation.also { updateMediaControls() }
            else -> null
        }
        // The identity check skips removing and re-adding the same component, which would force a
        // relayout on every render.
        if (modeHost.components.singleOrNull() !== navigation) {
            modeHost.removeAll()
            navigation?.let { modeHost.add(it) }
            modeHost.revalidate()
            modeHost.repaint()
        }
        // Entering the blogs destination requests the default catalog unless suppressed.
        if (destinationChanged && value.destination == RootDestination.BLOGS &&
            !suppressNextDefaultCatalog
        ) {
            // The request is dropped if the navigation revision changed meanwhile.
            val revision = blogNavigationRevision
            // Deferred until the current event finishes. The destination and revision checks then
            // drop the request if the user left BLOGS or cancelPendingCatalog() ran in between.
            SwingUtilities.invokeLater {
                val current = snapshot
                if (current?.destination == RootDestination.BLOGS &&
                    revision == blogNavigationRevision
                ) {
                    onBlogCatalog?.invoke(selectedBlogSection, search.text)
                }
            }
        }
        suppressNextDefaultCatalog = false
        vipStories.render(value)
        // Runs after the navigation state above is updated, because the fingerprint includes the
        // selected section.
        rebuildList()
        // Entering the media destination forces a fresh media list.
        if (destinationChanged && value.destination == RootDestination.MEDIA) {
            // Deferred; requestMediaReload() re-checks the destination when it runs, so a quick
            // switch away turns it into a no-op.
            SwingUtilities.invokeLater { requestMediaReload(force = true) }
        }
        if (lastMediaRevision != value.mediaRevision) {
            lastMediaRevision = value.mediaRevision
            // A repaint only; existing rows are redrawn without being rebuilt.
            list.repaint()
        }
    }

    /**
     * The fingerprint joins destination, selected key, query and loading flag with per-destination
     * state and element hashCode values. For example, a MEDIA fingerprint might start
     * "MEDIA/media:7/cats/false|photo/newest/false/true/40|". An identical fingerprint means
     * nothing visible changed, so the method returns before touching the rows.
     */
    private fun rebuildList() {
        val value = snapshot ?: return
        val query = search.text.trim()
        val fingerprint = buildString {
            append(value.destination).append('/').append(selectedKey).append('/')
            append(query).append('/')
            append(value.loadingContent).append('|')
            when (value.destination) {
                // Hashes every store, not just the ones matching the query; the query is already
                // part of the prefix.
                RootDestination.STORES -> value.stores.forEach { append(it.hashCode()).append(',') }
                RootDestination.BLOGS -> {
                    append(selectedBlogSection)
                    visibleBlogs(value).forEach { append(it.hashCode()).append(',') }
                }
                RootDestination.MEDIA -> {
                    append(selectedMediaSection).append('/').append(selectedMediaSort).append('/')
                    append(mediaFavoritesOnly).append('/')
                    append(value.media.hasMore).append('/').append(value.media.nextOffset).append('|')
                    value.media.items.forEach {
                        append(it.hashCode()).append(',')
                    }
                }
                else -> Unit
            }
        }
        if (listFingerprint == fingerprint) return
        listFingerprint = fingerprint
        // Everything is dropped and re-added, so component state inside old rows does not survive
        // a rebuild.
        list.removeAll()
        var itemCount = 0
        when (value.destination) {
            RootDestination.STORES -> value.stores.filter {
                query.isBlank() || it.name.contains(query, true) ||
                    it.description.contains(query, true)
            }.forEach {
                list.add(storeRow(it, "store:${it.id}"))
                itemCount++
            }
            RootDestination.BLOGS -> visibleBlogs(value).forEach {
                list.add(blogRow(it, "blog:${it.id}"))
                itemCount++
            }
            // Personal sections render as a single grid component, so itemCount counts the media
            // items rather than the components added.
            RootDestination.MEDIA ->
                if (activeMediaSection().personal) {
                    val items = visibleMediaItems(value)
                    list.add(
                        MediaLibraryGrid(
                            controller, items,
                            selectedId = selectedKey.removePrefix("media:"),
                            open = { onSelect("media:${it.id}") },
                            actions = ::mediaActions
                        )
                    )
                    itemCount += items.size
                } else {
                    val section = activeMediaSection()
                    val services = buildList {
                        if (section.key == "Трансляции")
                            add("ПалЭфир")
                        addAll(mediaServiceCatalog[section.key].orEmpty())
                    }.filter {
                        query.isBlank() || it.contains(query, true) ||
                        mediaServiceDescription(it, section.key).contains(query, true)
                    }
                    services.forEach {
                        list.add(mediaServiceRow(section.key, it, mediaServiceKey(section.key, it)))
                        itemCount++
                    }
                }
            else -> Unit
        }
        // The first matching case wins. For example, loading a personal section shows the loading
        // title. A store search for "xyz" with no hits shows "Ничего не найдено" with the hint to
        // change the query.
        if (itemCount == 0) {
            val loadingMedia = value.destination == RootDestination.MEDIA && value.loadingContent
            val title = when {
                loadingMedia && activeMediaSection().personal ->
                    "Загружаю ${activeMediaSection().title.lowercase()}…"
                value.destination == RootDestination.MEDIA && query.isBlank() &&
                    activeMediaSection().personal -> "В разделе пока нет материалов"
                value.destination == RootDestination.MEDIA && query.isBlank() ->
                    "Сервисы пока не подключены"
                query.isBlank() -> "Пока пусто"
                else -> "Ничего не найдено"
            }
            val hint = when {
                loadingMedia && activeMediaSection().personal ->
                    "Получаю ваши файлы из ПалКонт"
                query.isBlank().not() -> "Попробуйте изменить запрос"
                value.destination == RootDestination.MEDIA && mediaFavorites.isSelected ->
                    "Добавляйте нужные файлы в избранное"
                value.destination == RootDestination.MEDIA && activeMediaSection().personal ->
                    "Добавьте файлы кнопкой «+»"
                else -> "Выберите другой раздел"
            }
            list.add(
                emptyPanel(title, hint).apply {
                preferredSize = Dimension(330, 260)
                maximumSize = Dimension(Int.MAX_VALUE, 260)
            })
        }
        // Paging appears only for personal media when the server reports more items. It is
        // disabled while content loads, and its label changes when a query is active.
        if (value.destination == RootDestination.MEDIA && activeMediaSection().personal && value.media.hasMore) {
            val more = JPanel(FlowLayout(FlowLayout.CENTER, 0, 10)).apply {
                isOpaque = false; maximumSize = Dimension(Int.MAX_VALUE, 58)
            }
            val action = primaryButton(
                if (query.isBlank()) "Загрузить ещё" else "Искать дальше"
            ) { controller.loadMoreMedia() }
            action.preferredSize = Dimension(180, 38)
            action.isEnabled = !value.loadingContent
            more.add(action)
            list.add(more)
        }
        // If the current selection is not among the visible keys, the first key is selected on a
        // later event. That key may be the "media-empty:" placeholder.
        if (value.destination == RootDestination.MEDIA) {
            selectableKeys(value).takeIf { keys -> selectedKey !in keys }?.firstOrNull()?.let { key ->
                SwingUtilities.invokeLater { onSelect(key) }
            }
        }
        list.revalidate()
        list.repaint()
    }

    /**
     * The context menu mirrors the row's actions. The link copies the store's website or, when
     * that is blank, a catalog address built from the store id.
     */
    private fun storeRow(store: PalStore, key: String) = selectionRow(key).apply {
        popupActions = {
            buildList {
                add(PopupAction("Открыть магазин", Glyph.STORE) { onSelect(key) })
                add(PopupAction("Открыть обсуждение", Glyph.CHAT) {
                    controller.openStoreDiscussion(store)
                })
                add(PopupAction("Копировать ссылку", Glyph.LINK) {
                    copyText(store.websiteUrl.ifBlank { "https://catalog.example/stores/${store.id}" })
                    controller.showNotice("Ссылка скопирована")
                })
                add(PopupAction("Поделиться", Glyph.SHARE) {
                    copyText("${store.name} — https://catalog.example/stores/${store.id}")
                    controller.showNotice("Текст для отправки скопирован")
                })
            }
        }
        parseHex(store.brandColor)
        // A 42 px avatar on the left; the product count sits on the right.
        add(JLabel(storeAvatarIcon(controller, store, 42)), BorderLayout.WEST)
        // A blank description falls back to the product count.
        add(rowText(store.name, store.description.ifBlank { "${store.productCount} товаров" }), BorderLayout.CENTER)
        add(label(store.productCount.toString(), 11, PalColors.MUTED, true), BorderLayout.EAST)
    }

    /**
     * Subscribe and unsubscribe are offered only for squads that are not the user's own; the label
     * and icon flip with the current state.
     */
    private fun blogRow(blog: PalBlog, key: String) = selectionRow(key).apply {
        popupActions = {
            buildList {
                add(PopupAction("Открыть сквад", Glyph.BLOG) { onSelect(key) })
                if (!blog.mine) add(
                    PopupAction(
                        if (blog.subscribed) "Отписаться" else "Подписаться",
                        if (blog.subscribed) Glyph.NOTIFICATIONS_OFF else Glyph.NOTIFICATIONS
                    ) { controller.setBlogSubscribed(blog, !blog.subscribed) }
                )
                add(PopupAction("Открыть обсуждение", Glyph.CHAT) {
                    controller.openBlogDiscussion(blog)
                })
                add(PopupAction("Копировать ссылку", Glyph.LINK) {
                    copyText("https://catalog.example/@${blog.handle}")
                    controller.showNotice("Ссылка скопирована")
                })
            }
        }
        parseHex(blog.accentHex)
        add(JLabel(blogAvatarIcon(controller, blog, 42)), BorderLayout.WEST)
        // The subtitle combines the handle with the formatted subscriber count.
        add(rowText(blog.title, "@${blog.handle} · ${formatCount(blog.subscriberCount)}"), BorderLayout.CENTER)
    }

    /**
     * Supplies each grid card's menu. The trend action appears only for items with "profile"
     * visibility.
     */
    private fun mediaActions(item: PalMediaItem) = buildList<PopupAction> {
        if (item.visibility == "profile") add(PopupAction(
            "В тренд", Glyph.STAR, icon = trendsIcon(22)
        ) { sendPaidTrend(controller, "media_item", item.id) })
        add(PopupAction(item.mediaOpenLabel(), Glyph.PLAY) { onSelect("media:${item.id}") })
        add(PopupAction("Комментарии · ${item.commentCount}", Glyph.CHAT) {
            onOpenMediaComments(item, "media:${item.id}")
        })
        add(PopupAction("Переименовать", Glyph.EDIT) {
            showMediaRenameAction(this@ExploreListPane, controller, item)
        })
        add(PopupAction("Текст на карточке", Glyph.EDIT) {
            showMediaTextOverlayAction(this@ExploreListPane, controller, item)
        })
        add(PopupAction(
            if (item.spoiler) "Убрать спойлер" else "Скрыть под спойлер", Glyph.VISIBILITY
        ) { controller.updateMedia(item, spoiler = !item.spoiler) })
        // Opens a visibility dialog instead of switching directly; the label describes the
        // opposite of the current state.
        add(PopupAction(
            if (item.visibility == "profile") "Сделать приватным"
            else "Показывать в профиле",
            if (item.visibility == "profile") Glyph.VISIBILITY_OFF else Glyph.VISIBILITY
        ) { showMediaVisibilityAction(this@ExploreListPane, controller, item) })
        add(PopupAction(
            if (item.favorite) "Убрать из избранного" else "В избранное", Glyph.STAR
        ) { controller.setMediaFavorite(item, !item.favorite) })
        add(PopupAction("Добавить в плейлист", Glyph.BOOKMARK) {
            showMediaPlaylistsAction(this@ExploreListPane, controller, item.id)
        })
        // Disabled when the attachment is not available. Cancelling the file chooser returns null,
        // so nothing is saved.
        add(PopupAction(
            "Сохранить как…", Glyph.SAVE, enabled = item.attachment.available
        ) {
            chooseAttachmentSaveTarget(this@ExploreListPane, userFacingSaveName(item.attachment))
                ?.let { controller.saveAttachment(item.attachment, it) }
        })
        // Deletion goes to the controller only after the user confirms.
        add(PopupAction("Удалить из медиатеки", Glyph.DELETE, destructive = true) {
            if (confirmAction(this@ExploreListPane,
                    "Удалить медиафайл?", "Он исчезнет из вашей медиатеки.")
            ) controller.deleteMedia(item)
        })
    }

    /**
     * category always comes from a mediaLibrarySections key here, so the first { } lookup for the
     * icon finds a section.
     */
    private fun mediaServiceRow(
        category: String, service: String, key: String
    ) = selectionRow(key).apply {
        popupActions = {
            buildList {
                add(PopupAction("Открыть раздел", Glyph.EXTERNAL) { onSelect(key) })
                add(PopupAction("Копировать название", Glyph.COPY) {
                    copyText(service)
                    controller.showNotice("Название сервиса скопировано")
                })
                // Live-session creation is offered only for the built-in entry of "Трансляции",
                // and the controller refreshes once it completes.
                if (category == "Трансляции" && service == "ПалЭфир") {
                    add(PopupAction("Создать эфир", Glyph.VIDEO) {
                        showCreateLiveSession(this@ExploreListPane, controller) { controller.refresh() }
                    })
                }
            }
        }
        add(JLabel(LineIcon(
            mediaLibrarySections.first { it.key == category }.glyph, PalColors.BLUE, 35
        )), BorderLayout.WEST)
        add(rowText(service, mediaServiceDescription(service, category)), BorderLayout.CENTER)
    }

    /**
     * The click handler is deferred with invokeLater. The highlight is fixed when the row is
     * built; since selectedKey is part of the fingerprint, a selection change rebuilds the rows.
     */
    private fun selectionRow(key: String) = ConversationButton({ SwingUtilities.invokeLater { onSelect(key) } }).apply {
        selectedConversation = key == selectedKey
        layout = BorderLayout(11, 0)
        maximumSize = Dimension(Int.MAX_VALUE, 72)
        preferredSize = Dimension(330, 72)
    }

    /**
     * A bold name over a muted description. The description label is capped at 220×17.
     */
    private fun rowText(name: String, description: String) = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(name, 13, PalColors.INK, true))
        add(vGap(4))
        add(rawLabel(description, 11, PalColors.MUTED).apply {
            maximumSize = Dimension(220, 17)
        })
    }
}
