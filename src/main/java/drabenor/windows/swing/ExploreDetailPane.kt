/*
 * Shows the detail view for the selected store, blog, media item, media service or empty media
 * section. render turns a DesktopSnapshot and a selection key into a fingerprint. It rebuilds the
 * header and content only when that fingerprint changes; otherwise it refreshes loaded previews
 * when the media revision moves. A media item replaces the scroll pane in CENTER with a reader
 * surface that holds a comments thread, and clearMediaReader puts the scroll pane back. Blog feeds
 * and comment threads load on a later event-loop turn and are skipped if the view has moved on by
 * then.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.net.URI
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.SwingUtilities
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.PalBlog
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.PalStore
import drabenor.windows.model.RootDestination
import drabenor.windows.model.isPreviewableMedia
import drabenor.windows.model.userFacingAttachmentName
import drabenor.windows.model.userFacingSaveName
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

/**
 * The header stays in NORTH, while CENTER switches between the scrolling content column and the
 * media reader surface. Every user action goes through controller. Buttons that jump to a full
 * workspace page call onOpenDomainWorkspace.
 */
internal class ExploreDetailPane(
    private val controller: DesktopController,
    private val onOpenDomainWorkspace: (ArkWorkspacePage) -> Unit,
) : JPanel(BorderLayout()) {
    private val header = JPanel(BorderLayout()).apply {
        useAppearanceButtonRole(AppearanceButtonRole.TOP)
    }
    private val content = ScrollableColumn()
    private val contentScroll = scrollPane(content)
    /**
     * Holds the last fingerprint rendered. A real fingerprint always contains slashes, so the
     * empty string never matches and forces the next render to rebuild.
     */
    private var renderFingerprint = ""
    /**
     * Holds the media revision last applied. Unchanged renders compare against it to decide
     * whether previews need refreshMedia.
     */
    private var lastMediaRevision = -1L
    /**
     * Points to the preview that a new media revision refreshes: the blog cover or the media item
     * preview. It is reset to null on every rebuild.
     */
    private var mediaPreview: MediaRefreshable? = null
    /**
     * Holds the id of the media item whose reader is mounted, or null. render unmounts the reader
     * when the selection stops matching this id.
     */
    private var mediaReaderId: String? = null
    private var inlineMediaComments: ArkCommentThreadPanel? = null
    /**
     * Holds the column given to the comments panel as its source content. It is kept while the
     * reader stays mounted, so the panel keeps the same column, which renderMedia empties and
     * refills.
     */
    private var mediaSource: ScrollableColumn? = null
    private val mediaReaderSurface = PalPageBackgroundPanel(artworkEnabled = false)
    /**
     * Holds the feed of the shown blog. A feed must be closed before it is dropped, and render
     * does this on every rebuild.
     */
    private var publicBlogFeed: PublicBlogFeedPanel? = null
    /**
     * Holds the session captured at the last account change. A mismatch means a different account,
     * so the reader and the fingerprint are discarded.
     */
    private var lastAccount: DesktopSessionFence? = null

    /**
     * The header gets a bottom divider and padding. The content is a vertical BoxLayout column
     * that is not opaque, so the viewport background shows through it.
     */
    init {
        contentScroll.viewport.background = PalColors.BACKGROUND
        background = PalColors.BACKGROUND
        header.background = PalColors.SURFACE
        header.border = BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
            BorderFactory.createEmptyBorder(15, 22, 15, 18),
        )
        add(header, BorderLayout.NORTH)
        content.isOpaque = false
        content.layout = BoxLayout(content, BoxLayout.Y_AXIS)
        content.border = BorderFactory.createEmptyBorder(28, 34, 34, 34)
        add(contentScroll, BorderLayout.CENTER)
    }

    fun render(value: DesktopSnapshot, selectedKey: String) {
        // A null lastAccount never matches. With no session this branch therefore runs on every
        // call, and the fingerprint check below never short-circuits.
        if (lastAccount?.matches(value.session) != true) {
            clearMediaReader()
            renderFingerprint = ""
            lastAccount = value.session?.let { DesktopSessionFence.capture(it) }
        }
        // Selection keys are a prefix plus an id; for example, "store:42" selects the store with
        // id 42. Each lookup yields null when the key has another prefix or the id is no longer in
        // the snapshot.
        val selectedStore = value.stores.firstOrNull { selectedKey == "store:${it.id}" }
        val selectedBlog = value.blogs.firstOrNull { selectedKey == "blog:${it.id}" }
        val selectedMedia = value.media.items.firstOrNull { selectedKey == "media:${it.id}" }
        // Leaving the media destination, or selecting a different item, unmounts the reader. If
        // the same item stays selected, the reader and its comments survive the rebuild below.
        if (value.destination != RootDestination.MEDIA || mediaReaderId != selectedMedia?.id) {
            clearMediaReader()
        }
        // The selected object's hashCode stands in for its contents, so an update to the same
        // store, blog or item changes the fingerprint. Media keys with no matching item, such as
        // service or empty-section keys, hash the key string instead.
        val selectedHash = when (value.destination) {
            RootDestination.STORES -> selectedStore?.hashCode()
            RootDestination.BLOGS -> selectedBlog?.hashCode()
            RootDestination.MEDIA -> selectedMedia?.hashCode() ?: selectedKey.hashCode()
            else -> null
        }
        // When no store is selected these flags compare null ids. renderStore returns early for a
        // null store, so in that case they only affect the fingerprint.
        val storeLoading = selectedStore?.id == value.loadingStoreId
        val storeLoaded = value.loadedStoreDetailIds.contains(selectedStore?.id)
        val storeFailed = value.failedStoreDetailIds.contains(selectedStore?.id)
        // For example, key "store:7" with hash 991 and a finished load gives
        // "<destination>/store:7/991/false/true/false". If any part differs, the pane rebuilds
        // fully.
        val nextFingerprint = "${value.destination}/${selectedKey}/${selectedHash}/${storeLoading}/${storeLoaded}/${storeFailed}"
        if (renderFingerprint == nextFingerprint) {
            // Same selection: only refresh loaded media when the media revision changed.
            if (lastMediaRevision != value.mediaRevision) {
                lastMediaRevision = value.mediaRevision
                mediaPreview?.refreshMedia()
                publicBlogFeed?.refreshMedia()
                header.repaint()
                content.repaint()
            }
            return
        }
        renderFingerprint = nextFingerprint
        lastMediaRevision = value.mediaRevision
        // This starts the rebuild path. Only the renderer that creates a preview reassigns
        // mediaPreview, so clearing it first stops revision refreshes from reaching a removed
        // component.
        mediaPreview = null
        // The old feed is closed before content.removeAll detaches its panel.
        publicBlogFeed?.close()
        publicBlogFeed = null
        header.removeAll()
        content.removeAll()
        when (value.destination) {
            RootDestination.STORES -> renderStore(selectedStore, storeLoading, storeLoaded, storeFailed)
            RootDestination.BLOGS -> renderBlog(selectedBlog)
            // Media keys are tried in order: a service key accepted by parseMediaServiceKey, then
            // a "media-empty:" section key, then an item key. A null selectedMedia on the last
            // path shows the empty prompt.
            RootDestination.MEDIA -> parseMediaServiceKey(selectedKey)
                ?.let { (category, service) -> renderMediaService(category, service) }
                ?: if (selectedKey.startsWith("media-empty:")) {
                    renderMediaSectionEmpty(selectedKey.removePrefix("media-empty:"), value.loadingContent)
                } else {
                    renderMedia(selectedMedia)
                }
            else -> Unit
        }
        // Components were added after the last layout, so revalidate is needed before the new tree
        // is laid out and painted.
        revalidate(); repaint()
    }

    /**
     * Beyond unmounting the reader, dropping the fingerprint guarantees the next render rebuilds
     * rather than reusing components.
     */
    fun deactivate() {
        clearMediaReader()
        renderFingerprint = ""
    }

    /**
     * Safe to call when no reader is shown. contentScroll goes back into CENTER only when the reader
     * took it out: adding it again would first remove it, which closes the blog feed inside.
     */
    private fun clearMediaReader() {
        mediaReaderSurface.removeAll()
        remove(mediaReaderSurface)
        // Nulling this makes any pending deferred comments load in renderMedia skip, because that
        // check compares identity with the panel it scheduled.
        inlineMediaComments = null
        mediaReaderId = null
        mediaSource = null
        if (contentScroll.parent !== this) add(contentScroll, BorderLayout.CENTER)
    }

    private fun renderStore(store: PalStore?, loading: Boolean, loaded: Boolean, failed: Boolean) {
        // A missing store shows the empty prompt and stops; renderEmpty has already filled the
        // header and content.
        if (store == null) return renderEmpty("Выберите магазин", "Информация и товары откроются справа")
        val accent = parseHex(store.brandColor)
        renderHeader(
            store.name,
            store.description,
            Glyph.STORE,
            accent,
            listOf(
                PopupAction("Открыть обсуждение", Glyph.CHAT) { controller.openStoreDiscussion(store) },
                PopupAction("Копировать ссылку", Glyph.LINK) {
                    // A missing or blank website falls back to a store link built from the id.
                    copyText(store.websiteUrl?.takeIf(String::isNotBlank) ?: "https://portal.example/stores/${store.id}")
                    controller.showNotice("Ссылка скопирована")
                },
                PopupAction("Поделиться", Glyph.SHARE) {
                    copyText("${store.name} — https://portal.example/stores/${store.id}")
                    controller.showNotice("Текст для отправки скопирован")
                },
            ),
            storeAvatarIcon(controller, store, 48),
        )
        content.add(label(if (store.isOwner) "Ваш магазин" else "Магазин ПалКонт", 12, accent, true))
        content.add(vGap(10))
        // The maximumSize cap keeps the vertical BoxLayout from stretching the description beyond
        // 680 by 76.
        content.add(rawWrapText(store.description, 15, PalColors.INK, 3).apply { maximumSize = Dimension(680, 76) })
        if (store.categories.isNotEmpty()) {
            content.add(vGap(12))
            content.add(label(store.categories.joinToString("  •  "), 12, accent, true))
        }
        content.add(vGap(24))
        content.add(label("Товары", 19, PalColors.INK, true))
        content.add(vGap(10))
        // With no products, the status is chosen in this order: loading beats failed, and failed
        // beats loaded. A store in none of these states is still waiting for its fetch.
        if (store.products.isEmpty()) {
            when {
                loading -> content.add(label("Загружаю каталог…", 13, accent, true))
                failed -> {
                    content.add(label("Не удалось загрузить товары", 13, PalColors.MUTED))
                    content.add(vGap(10))
                    content.add(
                        outlinedButton("Повторить загрузку") { controller.retryStoreDetail(store.id) }.apply {
                            // Setting maximumSize to the preferred size stops the BoxLayout column
                            // from widening the button to full width.
                            preferredSize = Dimension(190, 38); maximumSize = preferredSize
                        },
                    )
                }
                loaded -> content.add(label("В каталоге пока нет товаров", 13, PalColors.MUTED))
                else -> content.add(label("Подготавливаю каталог…", 13, PalColors.MUTED))
            }
        } else {
            store.products.forEach { product ->
                val row = ConversationButton { showProductDialog(this@ExploreDetailPane, controller, store, product) }.apply {
                    layout = BorderLayout(12, 0); isOpaque = false
                    border = BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0, PalColors.LINE),
                        BorderFactory.createEmptyBorder(13, 0, 13, 0),
                    )
                    val text = JPanel().apply {
                        isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        add(rawLabel(product.name, 14, PalColors.INK, true)); add(vGap(4))
                        add(rawLabel(product.shortDescription, 12, PalColors.MUTED))
                    }
                    add(text, BorderLayout.CENTER)
                    add(
                        label(formatPrice(product.price, product.currency), 13, accent, true),
                        BorderLayout.EAST,
                    )
                    // popupActions is a lambda, so the menu list is built only when the row
                    // invokes it.
                    popupActions = {
                        listOf(
                            PopupAction("О товаре", Glyph.INFO) {
                                showProductDialog(this@ExploreDetailPane, controller, store, product)
                            },
                            PopupAction("Обсудить", Glyph.CHAT) { controller.openStoreDiscussion(store) },
                            PopupAction("Копировать название", Glyph.COPY) {
                                copyText(product.name)
                                controller.showNotice("Название скопировано")
                            },
                        )
                    }
                    // The fixed 68px cap keeps every product row the same height in the BoxLayout
                    // column.
                    maximumSize = Dimension(Int.MAX_VALUE, 68)
                }
                content.add(row)
            }
        }
        content.add(vGap(22))
        content.add(outlinedButton("Обсудить товары") { controller.openStoreDiscussion(store) }.apply {
            preferredSize = Dimension(220, 40); maximumSize = preferredSize
        })
    }

    private fun renderBlog(blog: PalBlog?) {
        if (blog == null) return renderEmpty("Выберите блог", "Профиль автора и публикации откроются справа")
        val accent = parseHex(blog.accentHex)
        renderHeader(
            blog.title,
            "@${blog.handle}",
            Glyph.PERSON,
            accent,
            buildList {
                // Own blogs get no subscribe toggle. The toggle sends the opposite of the
                // subscription state captured when this header was built.
                if (!blog.mine) {
                    add(
                        PopupAction(
                            if (blog.subscribed) "Отписаться" else "Подписаться",
                            if (blog.subscribed) Glyph.NOTIFICATIONS_OFF else Glyph.NOTIFICATIONS,
                        ) { controller.setBlogSubscribed(blog, !blog.subscribed) },
                    )
                }
                add(
                    PopupAction("Открыть обсуждение", Glyph.CHAT) { controller.openBlogDiscussion(blog) },
                )
                add(
                    PopupAction("Копировать ссылку", Glyph.LINK) {
                        copyText("https://portal.example/@${blog.handle}")
                        controller.showNotice("Ссылка скопирована")
                    },
                )
            },
            blogAvatarIcon(controller, blog, 48),
            blog.ownerId.takeIf(String::isNotBlank)?.let {
                PaidTrendBadge(controller, "profile", it)
            },
        )
        // The cover appears only when its attachment is available. It becomes mediaPreview, so
        // later media revisions refresh it.
        blog.cover?.takeIf(PalAttachment::available)?.let {
            MediaAttachmentPreview(controller, it, 1000, 260, fitToWidth = true).also { preview ->
                mediaPreview = preview
                content.add(preview)
                content.add(vGap(16))
            }
        }
        content.add(blogProfileContacts(controller, blog))
        if (blog.description.isNotBlank()) {
            content.add(ContentBodyText(blog.description, 15))
            content.add(vGap(10))
        }
        if (blog.categories.isNotEmpty()) {
            content.add(ContentBodyText(blog.categories.joinToString("  •  "), 13, accent))
            content.add(vGap(8))
        }
        content.add(
            label(
                "${formatCount(blog.subscriberCount)} подписчиков · ${blog.publishedCount} публикаций",
                14,
                PalColors.MUTED,
            ),
        )
        content.add(vGap(12))
        // This strip appears only for the owner. The series and material editors call
        // controller.refresh when they finish.
        if (blog.mine) {
            content.add(
                storefrontNavigationStrip(
                    buildList {
                        add(outlinedButton("Профиль блога") { showOwnBlogProfileAction(this@ExploreDetailPane, controller) })
                        add(outlinedButton("Новая серия") {
                            showCreateBlogSeries(this@ExploreDetailPane, controller) { controller.refresh() }
                        })
                        add(primaryButton("Новый материал") {
                            showBlogMaterialEditor(this@ExploreDetailPane, controller, null, null) { controller.refresh() }
                        })
                        add(outlinedButton("Все материалы") {
                            onOpenDomainWorkspace(ArkWorkspacePage.BLOG)
                        })
                    }.onEach {
                        it.font = palFont(14)
                        it.preferredSize = Dimension(it.preferredSize.width + 12, 36)
                    },
                ),
            )
        }
        content.add(
            storefrontNavigationStrip(
                buildList {
                    if (!blog.mine) {
                        add(outlinedButton(if (blog.subscribed) "Отписаться" else "Подписаться") {
                            controller.setBlogSubscribed(blog, !blog.subscribed)
                        })
                    }
                    add(outlinedButton("Обсуждение") { controller.openBlogDiscussion(blog) })
                }.onEach {
                    it.font = palFont(14)
                    it.preferredSize = Dimension(it.preferredSize.width + 12, 36)
                },
            ),
        )
        content.add(vGap(10))
        content.add(label("Публикации", 20, PalColors.INK, true))
        content.add(vGap(12))
        val feed = PublicBlogFeedPanel(controller, blog)
        publicBlogFeed = feed
        content.add(feed)
        // Loading waits for the next event-loop turn. It is skipped if a later render has replaced
        // this feed or the pane is no longer displayable.
        SwingUtilities.invokeLater {
            if (publicBlogFeed === feed && isDisplayable) feed.load()
        }
    }

    private fun renderMediaSectionEmpty(sectionKey: String, loading: Boolean) {
        // An unknown section key falls back to the first section.
        val section = mediaLibrarySections.firstOrNull { it.key == sectionKey } ?: mediaLibrarySections.first()
        renderHeader(section.title, "Медиатека ПалКонт", section.glyph, PalColors.BLUE)
        content.add(label(section.title, 22, PalColors.INK, true))
        content.add(vGap(10))
        content.add(
            rawWrapText(
                when {
                    // The loading text appears only for personal sections. Non-personal sections
                    // always report that no services are connected.
                    loading && section.personal -> "Загружаю материалы из Вашего аккаунта ПалКонт…"
                    section.personal ->
                        "В этом разделе пока нет материалов. Добавьте файлы — они будут доступны на ваших устройствах."
                    else -> "В этом разделе пока нет подключённых сервисов."
                },
                14,
                PalColors.MUTED,
                3,
            ).apply { maximumSize = Dimension(700, 78) },
        )
        content.add(vGap(22))
        content.add(
            JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                isOpaque = false
                // Personal sections get upload and playlist buttons, and the "video" key also gets
                // the video-note recorder. Among other sections, only the key compared below gets
                // a live-session button.
                if (section.personal) {
                    add(primaryButton("Добавить файлы") {
                        showMediaUploadDialog(this@ExploreDetailPane, controller, kind = section.key) { controller.refresh() }
                    }.apply { preferredSize = Dimension(165, 40) })
                    if (section.key == "video") add(outlinedButton("Записать ПалКруг") {
                        showMediaVideoNoteUploadAction(this@ExploreDetailPane, controller) { controller.refresh() }
                    }.apply { preferredSize = Dimension(175, 40) })
                    add(outlinedButton("Плейлисты") { showMediaPlaylistsAction(this@ExploreDetailPane, controller) }.apply { preferredSize = Dimension(135, 40) })
                } else if (section.key == "Трансляции") {
                    add(primaryButton("Создать ПалЭфир") {
                        showCreateLiveSession(this@ExploreDetailPane, controller) { controller.refresh() }
                    }.apply { preferredSize = Dimension(180, 40) })
                }
            },
        )
    }

    private fun renderMediaService(category: String, service: String) {
        // An unknown category falls back to the section at index 4. Only its glyph is used.
        val section = mediaLibrarySections.firstOrNull { it.key == category } ?: mediaLibrarySections[4]
        // One service name gets a fixed subtitle; every other service asks mediaServiceDescription
        // for one.
        val subtitle = if (service == "ПалЭфир") "Прямые эфиры ПалКонт" else mediaServiceDescription(service, category)
        renderHeader(
            service,
            subtitle,
            section.glyph,
            PalColors.BLUE,
            listOf(
                PopupAction("Копировать название", Glyph.COPY) {
                    copyText(service)
                    controller.showNotice("Название сервиса скопировано")
                },
            ),
        )
        content.add(label(category, 12, PalColors.BLUE, true))
        content.add(vGap(10))
        content.add(label(service, 24, PalColors.INK, true))
        content.add(vGap(8))
        content.add(rawWrapText(subtitle, 14, PalColors.MUTED, 3).apply { maximumSize = Dimension(720, 80) })
        content.add(vGap(24))
        // There are three cases: the live-session service in its category gets create and catalog
        // buttons, conference categories get the join form, and everything else gets a connection
        // notice.
        if (category == "Трансляции" && service == "ПалЭфир") {
            content.add(
                rawWrapText(
                    "Создавайте эфир для своего чата или канала и управляйте им прямо из ПалКонт.",
                    14,
                    PalColors.INK,
                    3,
                ).apply { maximumSize = Dimension(700, 74) },
            )
            content.add(vGap(18))
            content.add(
                primaryButton("Создать ПалЭфир") {
                    showCreateLiveSession(this@ExploreDetailPane, controller) { controller.refresh() }
                }.apply { preferredSize = Dimension(190, 42); maximumSize = preferredSize },
            )
            content.add(vGap(10))
            content.add(
                outlinedButton("Каталог эфиров") { onOpenDomainWorkspace(ArkWorkspacePage.LIVE) }.apply {
                    preferredSize = Dimension(190, 42); maximumSize = preferredSize
                },
            )
        } else if (category == "Онлайн-конференции") {
            renderConferenceJoin(service)
        } else {
            content.add(label("Подключение сервиса", 18, PalColors.INK, true))
            content.add(vGap(9))
            content.add(
                rawWrapText(
                    "Материалы этого сервиса появятся здесь после его подключения. ПалКонт не запрашивает и не хранит пароль внешней платформы.",
                    13,
                    PalColors.MUTED,
                    4,
                ).apply { maximumSize = Dimension(700, 94) },
            )
        }
    }

    private fun renderConferenceJoin(service: String) {
        content.add(
            label(
                if (service == "ПалКонт") "Войти в конференцию" else "Подключиться через $service",
                18,
                PalColors.INK,
                true,
            ),
        )
        content.add(vGap(8))
        content.add(
            rawWrapText(
                "Вставьте полную ссылку приглашения или идентификатор конференции. Код доступа вводится уже на защищённой странице сервиса.",
                13,
                PalColors.MUTED,
                3,
            ).apply { maximumSize = Dimension(700, 76) },
        )
        content.add(vGap(12))
        val field = JTextField().apply {
            maximumSize = Dimension(700, 40); preferredSize = Dimension(650, 40)
            font = palFont(13); putClientProperty("JTextField.placeholderText", "Ссылка или ID конференции")
            putClientProperty("FlatLaf.style", "arc: 18; margin: 5,10,5,10")
        }
        // The status label starts as a single space so it keeps its line height before any message
        // appears.
        val status = label(" ", 11, PalColors.DANGER)
        content.add(field)
        content.add(vGap(10))
        content.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false
            add(outlinedButton("Вставить") {
                // runCatching covers an unavailable clipboard or non-text contents. A null result
                // becomes an empty string, and trimming makes whitespace-only contents count as
                // blank.
                val pasted = runCatching {
                    Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as? String
                }.getOrNull().orEmpty().trim()
                if (pasted.isBlank()) status.text = "В буфере обмена нет ссылки" else { field.text = pasted; status.text = " " }
            }.apply { preferredSize = Dimension(130, 40) })
            add(primaryButton("Подключиться") {
                // A null result means the input could not be turned into a URL. The message then
                // tells empty input apart from unusable input.
                val url = resolveMediaConferenceTarget(service, field.text)
                if (url == null) {
                    status.text = if (field.text.isBlank()) "Введите ссылку или ID конференции" else "Проверьте ссылку или идентификатор"
                    return@primaryButton
                }
                // Opening the browser can throw, for example when desktop browsing is unsupported
                // or the URI is malformed. Success and failure each set their own text and color.
                runCatching { Desktop.getDesktop().browse(URI(url)) }.onSuccess {
                    status.text = "Открываю защищённую страницу сервиса…"
                    status.foreground = PalColors.BLUE
                }.onFailure { status.text = "Не удалось открыть сервис"; status.foreground = PalColors.DANGER }
            }.apply { preferredSize = Dimension(175, 40) })
        })
        content.add(vGap(8))
        content.add(status)
        // Only the one service compared here gets the extra note, which also chains after the 18px
        // gap.
        if (service == "ПалКонт") content.add(vGap(18)).also {
            content.add(
                rawWrapText(
                    "Используется текущий профиль ПалКонт: повторный вход и отдельная регистрация не нужны.",
                    12,
                    PalColors.BLUE,
                    3,
                ).apply { maximumSize = Dimension(700, 68) },
            )
        }
    }

    /**
     * Actions are built from the item's state at call time, so toggle labels such as favorite or
     * spoiler show the current value. The two flags let callers leave out the comments and
     * favorite entries.
     */
    private fun mediaItemActions(
        item: PalMediaItem,
        includeComments: Boolean = true,
        includeFavorite: Boolean = true,
    ) = buildList {
        if (includeComments) add(
            PopupAction("Комментарии · ${item.commentCount}", Glyph.CHAT) { showMediaComments(item) },
        )
        if (includeFavorite) add(
            PopupAction(
                if (item.favorite) "Убрать из избранного" else "В избранное",
                Glyph.STAR,
            ) { controller.setMediaFavorite(item, !item.favorite) },
        )
        add(
            PopupAction("Переименовать", Glyph.EDIT) {
                showMediaRenameAction(this@ExploreDetailPane, controller, item)
            },
        )
        add(
            PopupAction("Текст на карточке", Glyph.EDIT) {
                showMediaTextOverlayAction(this@ExploreDetailPane, controller, item)
            },
        )
        add(
            PopupAction(
                if (item.spoiler) "Убрать спойлер" else "Скрыть под спойлер",
                Glyph.VISIBILITY,
            ) { controller.updateMedia(item, spoiler = !item.spoiler) },
        )
        // Only the "profile" visibility counts as shown in the profile. Any other value offers the
        // option to show it there.
        val profileVisible = item.visibility == "profile"
        add(
            PopupAction(
                if (profileVisible) "Сделать приватным" else "Показывать в профиле",
                if (profileVisible) Glyph.VISIBILITY_OFF else Glyph.VISIBILITY,
            ) {
                showMediaVisibilityAction(this@ExploreDetailPane, controller, item)
            },
        )
        add(
            PopupAction("Добавить в плейлист", Glyph.BOOKMARK) {
                showMediaPlaylistsAction(this@ExploreDetailPane, controller, item.id)
            },
        )
        // Saving is disabled for unavailable attachments. If the user cancels the chooser it
        // returns null and nothing is saved.
        add(
            PopupAction(
                "Сохранить как…",
                Glyph.SAVE,
                enabled = item.attachment.available,
            ) {
                chooseAttachmentSaveTarget(this@ExploreDetailPane, userFacingSaveName(item.attachment))?.let {
                    controller.saveAttachment(item.attachment, it)
                }
            },
        )
        add(
            PopupAction("Удалить из медиатеки", Glyph.DELETE, destructive = true) {
                // Deletion runs only when confirmAction returns true.
                if (confirmAction(
                        this@ExploreDetailPane,
                        "Удалить медиафайл?",
                        "Он исчезнет из вашей медиатеки.",
                    )
                ) {
                    controller.deleteMedia(item)
                }
            },
        )
    }

    private fun renderMedia(item: PalMediaItem?) {
        if (item == null) return renderEmpty("Выберите файл", "Медиа и комментарии откроются справа")
        val accent = item.mediaAccent()
        renderHeader(
            item.title,
            item.artist?.takeIf(String::isNotBlank) ?: userFacingAttachmentName(item.attachment),
            item.mediaGlyph(),
            accent,
            mediaItemActions(item),
            mediaAvatarIcon(controller, item, 48),
        )
        // The source column is created once and reused while the reader stays mounted, because the
        // comments panel received it as sourceContent. Each rebuild empties and refills it.
        val source = mediaSource ?: ScrollableColumn().also {
            it.name = "mediaReaderSource"
            mediaSource = it
        }
        source.removeAll()
        // Only image and video MIME types get an inline preview, and the controller is asked to
        // preload the attachment first. Other types show an 84px glyph instead.
        if (item.attachment.mimeType.startsWith("image/") || item.attachment.mimeType.startsWith("video/")) {
            controller.preloadMedia(listOf(item.attachment))
            MediaAttachmentPreview(controller, item.attachment, 740, 360, fitToWidth = true).also {
                mediaPreview = it
                it.name = "mediaReaderPreview"
                source.add(it)
            }
        } else {
            source.add(
                JLabel(LineIcon(item.mediaGlyph(), accent, 84))
                    .apply { alignmentX = Component.LEFT_ALIGNMENT },
            )
        }
        source.add(vGap(12))
        source.add(JPanel(BorderLayout(12, 0)).apply row@{
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            val details = buildList {
                // The details join duration and size with bullets, and the line is empty when both
                // are zero. Size is whole kilobytes by integer division, so 1536 bytes shows 1 КБ
                // and 500 bytes shows 0 КБ.
                if (item.durationSeconds > 0) add(item.formattedDuration())
                if (item.attachment.size > 0) add("${item.attachment.size / 1024} КБ")
            }.joinToString("  •  ")
            add(rawLabel(details, 12, accent, true), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                isOpaque = false
                // When mediaVisibilityButton returns null, no button is added; its callback is
                // empty here.
                mediaVisibilityButton(this@ExploreDetailPane, controller, item) { }?.let { add(it) }
                add(
                    outlinedButton(item.mediaOpenLabel()) {
                        // Previewable attachments open in the attachment preview anchored on this
                        // row. Others go to controller.openAttachment.
                        if (isPreviewableMedia(item.attachment)) {
                            openAttachmentPreview(this@row, controller, item.attachment)
                        } else {
                            controller.openAttachment(item.attachment)
                        }
                    }.apply {
                        name = "mediaReaderOpen"; icon = LineIcon(item.mediaGlyph(), PalColors.BLUE, 16)
                        isEnabled = item.attachment.available
                    },
                )
            }, BorderLayout.EAST)
            // The maximum height is frozen at the preferred height measured now, so BoxLayout
            // cannot stretch the row vertically.
            maximumSize = Dimension(Int.MAX_VALUE, preferredSize.height)
        })
        // The trend badge appears only for items shown in the profile.
        if (item.visibility == "profile") source.add(PaidTrendBadge(controller, "media_item", item.id))
        // A reader is built only when none is mounted. When the same item is rebuilt after an
        // update, the existing comments panel stays and only the source column changes.
        if (inlineMediaComments == null) {
            val comments = inlineMediaCommentsPanel(
                controller,
                item.id,
                item.title,
                sourceContent = source,
            ).apply { name = "mediaCommentsReader"; border = BorderFactory.createEmptyBorder(18, 24, 18, 24) }
            inlineMediaComments = comments
            mediaReaderId = item.id
            // contentScroll leaves CENTER and the reader surface takes its place; clearMediaReader
            // reverses this swap.
            remove(contentScroll)
            mediaReaderSurface.add(comments, BorderLayout.CENTER)
            add(mediaReaderSurface, BorderLayout.CENTER)
            // Comments load on a later turn, and only if this panel is still the mounted one and
            // still sits in the surface.
            SwingUtilities.invokeLater {
                if (inlineMediaComments === comments && comments.parent === mediaReaderSurface) {
                    comments.load()
                }
            }
        }
        source.revalidate()
        source.repaint()
    }

    /**
     * This is public so other code can jump to the comment composer. It does nothing unless the
     * reader currently shows this item.
     */
    fun showMediaComments(item: PalMediaItem) {
        if (mediaReaderId != item.id) return
        inlineMediaComments?.run {
            scrollToComments()
            requestComposerFocus()
        }
    }

    private fun renderHeader(
        title: String,
        subtitle: String,
        glyph: Glyph,
        accent: Color,
        actions: List<PopupAction> = emptyList(),
        imageIcon: Icon? = null,
        titleAction: JComponent? = null,
    ) {
        // A supplied image icon is used instead of the 40px line glyph.
        header.add(JLabel(imageIcon ?: LineIcon(glyph, accent, 40)), BorderLayout.WEST)
        header.add(
            JPanel().apply {
                isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
                border = BorderFactory.createEmptyBorder(1, 12, 0, 0)
                // With a titleAction, the title and the action share one left-aligned row;
                // otherwise the title label is added alone.
                fun addTitleRow() = if (titleAction == null) {
                    add(label(title, 17, PalColors.INK, true))
                } else {
                    add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                        isOpaque = false; alignmentX = Component.LEFT_ALIGNMENT
                        add(label(title, 17, PalColors.INK, true)); add(titleAction)
                    })
                }
                addTitleRow()
                add(vGap(3)); add(label(subtitle, 12, PalColors.MUTED))
            },
            BorderLayout.CENTER,
        )
        if (actions.isNotEmpty()) {
            // The button is created with an empty action and given its listener afterwards,
            // because the listener needs the button itself to anchor the popup just below it.
            val more = flatButton(icon = LineIcon(Glyph.MORE, PalColors.MUTED, 20)) {}
            more.toolTipText = "Действия"
            more.addActionListener { showPopupMenu(more, 0, more.height, actions) }
            header.add(more, BorderLayout.EAST)
        }
    }

    /**
     * Only the title goes into the header. Vertical glue above and below centers the empty panel
     * in the column.
     */
    private fun renderEmpty(title: String, description: String) {
        header.add(label(title, 17, PalColors.INK, true), BorderLayout.CENTER)
        content.add(Box.createVerticalGlue()); content.add(emptyPanel(title, description)); content.add(Box.createVerticalGlue())
    }

    private fun metric(name: String, value: String) = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(value, 21, PalColors.DEEP_BLUE, true)); add(vGap(3)); add(label(name, 11, PalColors.MUTED))
    }
}
