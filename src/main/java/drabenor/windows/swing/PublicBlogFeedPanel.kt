/*
 * Shows one blog's published materials as a searchable grid of cards, with a row of format filter
 * buttons above it. load() sends the injected request and keeps only JSON objects that have a
 * non-blank id, deduplicated by id. It then rebuilds the filters and the card rows. Typing in the
 * search field, picking a format, or resizing across the column threshold re-renders from that
 * cached list without a new request. A generation counter and a session fence captured at
 * construction discard responses that arrive after a newer load, after close, or after the session
 * changes. Top-level helpers classify materials into formats, choose fallback titles, parse
 * attachments and build the clickable tile used for each card.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import java.awt.FlowLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import javax.swing.BorderFactory
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import org.json.JSONObject
import drabenor.windows.model.PalBlog
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.data.parseAttachment
import drabenor.windows.model.PalAttachment
import drabenor.windows.model.isImageMedia
import drabenor.windows.model.isVideoMedia

/**
 * By default request calls controller.loadPublicBlog for this blog; with openMaterial null,
 * opening a card shows showPublicBlogMaterialReader instead. The constructor sends no request, so
 * the grid stays empty until the owner calls load().
 */
class PublicBlogFeedPanel(
    private val controller: DesktopController,
    val blog: PalBlog,
    private val request: ((JSONObject?, String?) -> Unit) -> Unit = { callback ->
        controller.loadPublicBlog(blog, callback)
    },
    private val openMaterial: ((JSONObject, () -> Unit) -> Unit)? = null,
) : JPanel(), MediaRefreshable, AutoCloseable {
    // The fence is captured once; when there was no session at construction it is null, and
    // current() then holds only while the controller still has no session.
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private val search = JTextField().apply {
        name = "blogMaterialSearch"
        font = palFont(14)
        putClientProperty("JTextField.placeholderText", "Поиск у автора")
        accessibleContext.accessibleName = "Поиск у автора"
    }
    private val refresh = outlinedButton("Обновить") { load() }.apply {
        name = "blogMaterialRefresh"
        font = palFont(13)
    }
    private val status = uiBodyText("Загружаем публикации…", 13, PalColors.MUTED).apply {
        name = "blogMaterialStatus"
    }
    private val filters = JPanel(BorderLayout()).apply { isOpaque = false }
    private val grid = JPanel().apply {
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
    }
    // Holds the previews created by the latest render, so refreshMedia reaches only cards
    // currently in the grid; it is cleared on every render and on close.
    private val thumbnails = mutableListOf<MediaRefreshable>()
    private var materials = emptyList<JSONObject>()
    private var selectedFormat = BlogFormat.ALL
    // Bumped by each load and by close; a response is applied only if its captured revision still
    // equals this value. Two quick loads give revisions 1 and 2, so the first response to arrive
    // is dropped.
    private var generation = 0L
    private var closed = false
    private var loaded = false
    private var loading = false
    private var failure: String? = null
    // The larger of the loaded count and the server's publishedCount, used to tell the user the
    // list is truncated.
    private var total = 0
    private var columns = 2

    init {
        name = "publicBlogFeed"
        isOpaque = false
        alignmentX = LEFT_ALIGNMENT
        layout = BoxLayout(this, BoxLayout.Y_AXIS)

        val headerRow = JPanel(BorderLayout(10, 0)).apply {
            isOpaque = false
            alignmentX = LEFT_ALIGNMENT
            preferredSize = Dimension(650, 38)
            maximumSize = Dimension(Int.MAX_VALUE, 38)
            add(search, BorderLayout.CENTER)
            add(refresh, BorderLayout.EAST)
        }
        add(headerRow)
        add(vGap(10))
        add(filters)
        add(vGap(4))
        add(status)
        add(vGap(10))
        add(grid)
        // Every edit re-filters the cached materials; the server is not queried again.
        search.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent?) = renderItems()
            override fun removeUpdate(e: DocumentEvent?) = renderItems()
            override fun changedUpdate(e: DocumentEvent?) = renderItems()
        })
        // Re-renders only when the column count changes. Shrinking from 700 to 630 pixels switches
        // from 2 columns to 1, while 700 to 650 changes nothing.
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                val next = blogFeedColumns(width)
                if (next != columns) {
                    columns = next
                    renderItems()
                }
            }
        })
    }

    // True only while the panel is open and the controller's session still matches the captured
    // fence.
    private fun current(): Boolean =
        !closed && (account?.matches(controller.session) ?: (controller.session == null))

    // Returns without effect once closed or after a session switch; otherwise it disables refresh
    // until this request's callback runs.
    fun load() {
        if (!current()) return
        generation += 1L
        val revision = generation
        loading = true
        failure = null
        refresh.isEnabled = false
        status.text = "Загружаем публикации…"
        status.foreground = PalColors.MUTED
        request { response, error ->
            if (!current() || generation != revision) return@request
            loading = false
            refresh.isEnabled = true
            // A null response counts as failure even when error is null, and then the fallback
            // message is used.
            loaded = response != null
            failure = if (response == null) error ?: "Не удалось загрузить публикации" else null
            val values = response?.optJSONArray("materials")
            // Non-object entries and entries with a blank id are skipped; for repeated ids
            // distinctBy keeps the first occurrence.
            materials = buildList {
                if (values != null) {
                    for (index in 0 until values.length()) {
                        val item = values.optJSONObject(index) ?: continue
                        if (item.optString("id").isNotBlank()) add(item)
                    }
                }
            }.distinctBy { it.optString("id") }
            // With 20 materials and publishedCount 57, total is 57 and the status reads "загружено
            // последних 20 из 57"; a missing count gives 0, so total equals the loaded size.
            val publishedCount = response?.optJSONObject("blog")?.optInt("publishedCount") ?: 0
            total = maxOf(materials.size, publishedCount)
            renderFilters()
            renderItems()
        }
    }

    private fun renderFilters() {
        // ALL is always offered, and other formats only when some loaded material has them, in
        // enum order; a selection that vanished after a reload falls back to ALL.
        val present = BlogFormat.entries.filter { format ->
            format == BlogFormat.ALL || materials.any { blogMaterialFormat(it) == format }
        }
        if (selectedFormat !in present) selectedFormat = BlogFormat.ALL
        filters.removeAll()
        // Buttons are recreated on each call, and a click re-runs renderFilters so only the chosen
        // button is drawn filled in blue.
        filters.add(
            storefrontNavigationStrip(present.map { format ->
                outlinedButton(format.title) {
                    selectedFormat = format
                    renderFilters()
                    renderItems()
                }.apply {
                    name = "blogFormat-${format.name}"
                    font = palFont(14)
                    // Width is the text width plus 32 pixels of padding, so longer format titles
                    // get wider buttons.
                    preferredSize = Dimension(getFontMetrics(font).stringWidth(text) + 32, 34)
                    foreground = if (format == selectedFormat) Color.WHITE else PalColors.BLUE
                    background = if (format == selectedFormat) PalColors.BLUE else PalColors.SURFACE
                    isContentAreaFilled = format == selectedFormat
                    isOpaque = true
                }
            })
        )
        filters.maximumSize = Dimension(Int.MAX_VALUE, 56)
        filters.revalidate()
        filters.repaint()
    }

    // Rebuilds the grid from scratch on every call. When nothing matches, it shows one message,
    // and a stored failure text takes priority over the loading, empty-search, not-loaded and
    // empty-section texts.
    private fun renderItems() {
        if (closed) return
        val visible = filterBlogMaterials(materials, selectedFormat, search.text)
        grid.removeAll()
        thumbnails.clear()
        if (visible.isEmpty()) {
            grid.layout = BorderLayout()
            val text = failure ?: when {
                loading -> "Загружаем публикации…"
                search.text.isNotBlank() -> "По этому запросу публикаций нет"
                !loaded -> "Выберите «Обновить», чтобы загрузить публикации"
                else -> "В этом разделе пока нет публикаций"
            }
            grid.add(ContentBodyText(text, 16, PalColors.MUTED))
            grid.preferredSize = Dimension(650, 70)
            grid.maximumSize = Dimension(Int.MAX_VALUE, 70)
        } else {
            grid.layout = BoxLayout(grid, BoxLayout.Y_AXIS)
            var height = 0
            // Five items in 2 columns give rows of 2, 2 and 1; the last row is padded with one
            // transparent panel so its card keeps half the width.
            visible.chunked(columns).forEachIndexed { index, rowItems ->
                if (index > 0) {
                    grid.add(vGap(12))
                    height += 12
                }
                // A row is 310 pixels tall if any of its items has a preview, else 170. Rows of
                // 310 and 170 give a total height of 310 + 12 + 170 = 492.
                val tileHeight = if (rowItems.any(::blogMaterialHasPreview)) 310 else 170
                val row = JPanel(GridLayout(1, columns, 12, 0)).apply {
                    isOpaque = false
                    alignmentX = LEFT_ALIGNMENT
                    preferredSize = Dimension(650, tileHeight)
                    maximumSize = Dimension(Int.MAX_VALUE, tileHeight)
                    rowItems.forEach { add(materialCard(it)) }
                    repeat(columns - rowItems.size) { add(JPanel().apply { isOpaque = false }) }
                }
                grid.add(row)
                height += tileHeight
            }
            grid.preferredSize = Dimension(650, height)
            grid.maximumSize = Dimension(Int.MAX_VALUE, height)
        }
        // After a failure the status asks for a retry even though the grid may still show the
        // empty-state text; with no load yet it is blank.
        status.text = when {
            failure != null -> "Не удалось обновить. Нажмите «Обновить», чтобы повторить."
            loading -> "Загружаем публикации…"
            loaded && total > materials.size ->
                "Показано: ${visible.size} · загружено последних ${materials.size} из $total"
            loaded -> "Публикаций: ${visible.size}"
            else -> ""
        }
        status.foreground = if (failure == null) PalColors.MUTED else PalColors.DANGER
        grid.revalidate()
        grid.repaint()
        revalidate()
        repaint()
    }

    // Opening is ignored once the panel is no longer current; either path receives load() as its
    // completion callback, so the feed reloads afterwards.
    private fun materialCard(material: JSONObject): JPanel = blogMaterialTile(
        controller = controller,
        material = material,
        open = {
            if (!current()) return@blogMaterialTile
            if (openMaterial != null) {
                openMaterial.invoke(material) { load() }
            } else {
                showPublicBlogMaterialReader(
                    parent = this,
                    controller = controller,
                    blog = blog,
                    material = material,
                ) { load() }
            }
        },
        onThumbnail = { thumbnails.add(it) },
    )

    // Forwards to each preview from the last render.
    override fun refreshMedia() {
        thumbnails.forEach { it.refreshMedia() }
    }

    // Caps height at the preferred height so a BoxLayout parent does not stretch the panel
    // vertically.
    override fun getMaximumSize(): Dimension =
        Dimension(Int.MAX_VALUE, preferredSize.height)

    // Removal from the component hierarchy closes the panel. closed is never reset, so after that
    // load() and card opening do nothing.
    override fun removeNotify() {
        close()
        super.removeNotify()
    }

    // Bumping generation here makes any in-flight response fail the revision check.
    override fun close() {
        closed = true
        generation += 1L
        thumbnails.clear()
    }
}

/**
 * Order matters: scene "vertical" is tested first, so a material with materialType "video" and
 * scene "vertical" is SHORT, not VIDEO. Anything unmatched is POST.
 */
fun blogMaterialFormat(material: JSONObject): BlogFormat = when {
    material.optString("scene") == "vertical" -> BlogFormat.SHORT
    material.optString("materialType") in setOf("video", "video_note") ||
        material.optString("scene") in setOf("theater", "circle") -> BlogFormat.VIDEO
    material.optString("materialType") == "audio" || material.optString("scene") == "audio" -> BlogFormat.AUDIO
    material.optString("materialType") == "live" || material.optString("scene") == "live" -> BlogFormat.LIVE
    else -> BlogFormat.POST
}

/**
 * A blank title falls back to the poll question for polls, or "Опрос" when that is blank too.
 * Otherwise it falls back to a label for the material's format.
 */
fun blogMaterialTitle(material: JSONObject): String {
    val title = material.optString("title")
    if (title.isNotBlank()) return title
    if (material.optString("materialType") == "poll") {
        return material.optJSONObject("metadata")?.optString("question").orEmpty().ifBlank { "Опрос" }
    }
    return when (blogMaterialFormat(material)) {
        BlogFormat.VIDEO -> "Видео"
        BlogFormat.SHORT -> "Палс"
        BlogFormat.AUDIO -> "Аудио"
        BlogFormat.LIVE -> "Трансляция"
        else -> "Публикация"
    }
}

/**
 * Photo, report, product and poll types get their own labels before the format-based fallback is
 * used.
 */
fun blogMaterialTypeTitle(material: JSONObject): String = when (material.optString("materialType")) {
    "photo" -> "Фото"
    "report" -> "Репортаж"
    "product" -> "Товар"
    "poll" -> "Опрос"
    else -> when (blogMaterialFormat(material)) {
        BlogFormat.VIDEO -> "Видео"
        BlogFormat.SHORT -> "Палс"
        BlogFormat.AUDIO -> "Аудио"
        BlogFormat.LIVE -> "Трансляция"
        else -> "Публикация"
    }
}

/**
 * Entries that are not objects, fail to parse, or have a blank id are dropped; duplicates by id
 * keep the first.
 */
fun blogMaterialAttachments(material: JSONObject): List<PalAttachment> =
    mutableListOf<PalAttachment>().apply {
        material.optJSONArray("attachments")?.let { values ->
            for (index in 0 until values.length()) {
                val source = values.optJSONObject(index) ?: continue
                runCatching { parseAttachment(source) }
                    .getOrNull()
                    ?.takeIf { it.id.isNotBlank() }
                    ?.let(::add)
            }
        }
    }.distinctBy { it.id }

/**
 * The query is trimmed, and a blank query matches everything. Matching is a case-insensitive
 * substring test over the title (fallback titles included), body, summary and series title, so "
 * видео " finds an untitled video through its fallback title "Видео".
 */
fun filterBlogMaterials(
    values: List<JSONObject>,
    format: BlogFormat,
    query: String
): List<JSONObject> {
    val normalized = query.trim()
    return values.filter { material ->
        (format == BlogFormat.ALL || blogMaterialFormat(material) == format) &&
            (
                normalized.isBlank() ||
                    listOf(
                        blogMaterialTitle(material),
                        material.optString("body"),
                        material.optString("summary"),
                        material.optJSONObject("series")?.optString("title").orEmpty()
                    ).any { it.contains(normalized, ignoreCase = true) }
            )
    }
}

/**
 * Two columns from 640 pixels wide, one below.
 */
fun blogFeedColumns(width: Int): Int = if (width >= 640) 2 else 1

/**
 * Every non-POST format counts as having a preview. A POST counts only if it has an available
 * image or video attachment.
 */
internal fun blogMaterialHasPreview(material: JSONObject): Boolean =
    blogMaterialFormat(material) != BlogFormat.POST ||
        blogMaterialAttachments(material).any { it.available && (it.isImageMedia() || it.isVideoMedia()) }

/**
 * A click runs open later through invokeLater, while Enter and Space run it directly. Focus
 * toggles selectedConversation for highlighting, and any preview is passed to onThumbnail so the
 * caller can refresh its media.
 */
fun blogMaterialTile(
    controller: DesktopController,
    material: JSONObject,
    open: () -> Unit,
    menu: JPopupMenu? = null,
    onThumbnail: (MediaRefreshable) -> Unit = {}
): JPanel {
    val tile = ConversationButton { SwingUtilities.invokeLater(open) }.apply {
        name = "blogMaterial-${material.optString("id")}"
        isFocusable = true
        layout = BorderLayout(0, 9)
        border = BorderFactory.createCompoundBorder(
            lineBorder(PalColors.LINE, 18),
            BorderFactory.createEmptyBorder(12, 12, 12, 12)
        )
        bind("ENTER", open)
        bind("SPACE", open)
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(event: FocusEvent) { selectedConversation = true }
            override fun focusLost(event: FocusEvent) { selectedConversation = false }
        })
        accessibleContext.accessibleName = "Открыть публикацию: ${blogMaterialTitle(material)}"
    }
    if (blogMaterialHasPreview(material)) {
        val refresh = BlogMaterialThumbnail(controller, material)
        onThumbnail(refresh)
        tile.add(refresh, BorderLayout.NORTH)
    }
    val body = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
    val title = rawWrapText(blogMaterialTitle(material), 16, PalColors.INK, 2).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 44)
        font = palFont(16, true)
        isFocusable = false
    }
    body.add(title)
    body.add(vGap(5))
    // Uses the body when the summary is blank; newlines become spaces before wrapping to two
    // lines.
    val summary = material.optString("summary").ifBlank { material.optString("body") }.replace('\n', ' ')
    body.add(rawWrapText(summary, 13, PalColors.MUTED, 2).apply {
        maximumSize = Dimension(Int.MAX_VALUE, 38)
        isFocusable = false
    })
    tile.add(body, BorderLayout.CENTER)
    val footer = JPanel(BorderLayout(6, 0)).apply {
        isOpaque = false
        add(label(blogMaterialTypeTitle(material), 12, PalColors.MUTED), BorderLayout.WEST)
        add(JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
            isOpaque = false
            if (menu != null) {
                // The button's own action is empty; the popup opens through componentPopupMenu and
                // the listener added below.
                val moreButton = outlinedButton("⋮") {}
                moreButton.name = "squad-material-menu-${material.optString("id")}"
                moreButton.toolTipText = "Меню палса"
                moreButton.accessibleContext.accessibleName = "Меню палса"
                moreButton.componentPopupMenu = menu
                moreButton.addActionListener {
                    // x aligns the menu's right edge with the button's, and the negative y opens
                    // it above the button.
                    menu.show(moreButton, moreButton.width - menu.preferredSize.width, -menu.preferredSize.height)
                }
                add(moreButton)
            }
            add(squadReactionButton(controller, material))
        }, BorderLayout.EAST)
    }
    tile.add(footer, BorderLayout.SOUTH)
    return tile
}
