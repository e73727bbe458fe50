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
import org.json.JSONObject
import drabenor.windows.model.PalBlog
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

class PublicBlogFeedPanel(
    private val controller: DesktopController,
    private val blog: PalBlog,
    private val request: ((JSONObject?, String?) -> Unit) -> Unit = { callback ->
        controller.loadPublicBlog(blog, callback)
    },
    private val openMaterial: ((JSONObject, () -> Unit) -> Unit)? = null,
) : JPanel(), MediaRefreshable, AutoCloseable {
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
    private val thumbnails = mutableListOf<MediaRefreshable>()
    private var materials = emptyList<JSONObject>()
    private var selectedFormat = BlogFormat.ALL
    private var generation = 0L
    private var closed = false
    private var loaded = false
    private var loading = false
    private var failure: String? = null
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
        search.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent?) = renderItems()
            override fun removeUpdate(e: DocumentEvent?) = renderItems()
            override fun changedUpdate(e: DocumentEvent?) = renderItems()
        })
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent?) {
                // Only a change in column count re-renders, so ordinary resizes do not rebuild the
                // cards.
                val next = blogFeedColumns(width)
                if (next != columns) {
                    columns = next
                    renderItems()
                }
            }
        })
    }

    // A panel built with no session stays current only while there is still no session; otherwise
    // the captured account must match the live session.
    private fun current(): Boolean =
        !closed && (account?.matches(controller.session) ?: (controller.session == null))

    fun load() {
        if (!current()) return
        generation += 1L
        val revision = generation
        loading = true
        failure = null
        refresh.isEnabled = false
        status.text = "Загружаем публикации…"
        status.foreground = PalColors.MUTED
        // Each load bumps generation and keeps its own revision, so a reply that arrives after a
        // newer load, after close() or after the session changed is dropped without touching
        // state.
        request { response, error ->
            if (!current() || generation != revision) return@request
            loading = false
            refresh.isEnabled = true
            loaded = response != null
            // A null response always counts as a failure, with a default message when no error
            // text is given.
            failure = if (response == null) error ?: "Не удалось загрузить публикации" else null
            val values = response?.optJSONArray("materials")
            materials = buildList {
                if (values != null) {
                    for (index in 0 until values.length()) {
                        val item = values.optJSONObject(index) ?: continue
                        // Entries that are not objects or have a blank id are skipped; distinctBy
                        // then keeps the first entry for each repeated id.
                        if (item.optString("id").isNotBlank()) add(item)
                    }
                }
            }.distinctBy { it.optString("id") }
            val publishedCount = response?.optJSONObject("blog")?.optInt("publishedCount") ?: 0
            // publishedCount can exceed what the response carried, e.g. 20 materials with
            // publishedCount 57 give total 57, and the status reports the latest 20 of 57.
            total = maxOf(materials.size, publishedCount)
            renderFilters()
            renderItems()
        }
    }

    private fun renderFilters() {
        val present = BlogFormat.entries.filter { format ->
            format == BlogFormat.ALL || materials.any { blogMaterialFormat(it) == format }
        }
        // A format chosen earlier that no longer has any materials falls back to ALL, so the grid
        // is never filtered to an empty category by a stale choice.
        if (selectedFormat !in present) selectedFormat = BlogFormat.ALL
        filters.removeAll()
        filters.add(
            storefrontNavigationStrip(present.map { format ->
                outlinedButton(format.title) {
                    selectedFormat = format
                    // Filters are rebuilt on each click so that only the selected button gets the
                    // filled style.
                    renderFilters()
                    renderItems()
                }.apply {
                    name = "blogFormat-${format.name}"
                    font = palFont(14)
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

    private fun renderItems() {
        if (closed) return
        val visible = filterBlogMaterials(materials, selectedFormat, search.text)
        grid.removeAll()
        // Cards are rebuilt below and re-register their media through registerMedia, so the old
        // thumbnails must not stay in the list.
        thumbnails.clear()
        if (visible.isEmpty()) {
            grid.layout = BorderLayout()
            // A load failure replaces every other empty-state message.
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
            visible.chunked(columns).forEachIndexed { index, rowItems ->
                if (index > 0) {
                    grid.add(vGap(12))
                    height += 12
                }
                // A row is tall (310) if any card in it has a preview, otherwise 170, so cards in
                // one row stay the same height.
                val tileHeight = if (rowItems.any(::blogMaterialHasPreview)) 310 else 170
                val row = JPanel(GridLayout(1, columns, 12, 0)).apply {
                    isOpaque = false
                    alignmentX = LEFT_ALIGNMENT
                    preferredSize = Dimension(650, tileHeight)
                    maximumSize = Dimension(Int.MAX_VALUE, tileHeight)
                    rowItems.forEach { add(materialCard(it)) }
                    // Empty fillers keep a short last row at the same cell width, e.g. 5 items in
                    // 2 columns give a last row of one card and one filler.
                    repeat(columns - rowItems.size) { add(JPanel().apply { isOpaque = false }) }
                }
                grid.add(row)
                height += tileHeight
            }
            // Height is row heights plus 12 between rows, e.g. three rows without previews give
            // 3*170 + 2*12 = 534.
            grid.preferredSize = Dimension(650, height)
            grid.maximumSize = Dimension(Int.MAX_VALUE, height)
        }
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

    private fun materialCard(material: JSONObject): JPanel = blogMaterialTile(
        controller = controller,
        material = material,
        onClick = {
            if (!current()) return@blogMaterialTile
            if (openMaterial != null) {
                openMaterial.invoke(material) { load() }
            } else {
                showPublicBlogMaterialReader(
                    owner = this,
                    controller = controller,
                    blog = blog,
                    material = material,
                ) { load() }
            }
        },
        registerMedia = { thumbnails.add(it) },
    )

    override fun refreshMedia() {
        thumbnails.forEach { it.refreshMedia() }
    }

    // Width can stretch but height is capped at the preferred height, so a vertical BoxLayout
    // parent does not stretch the feed.
    override fun getMaximumSize(): Dimension =
        Dimension(Int.MAX_VALUE, preferredSize.height)

    // Removal closes the panel for good; closed is never reset, so a re-added panel neither loads
    // nor re-renders.
    override fun removeNotify() {
        close()
        super.removeNotify()
    }

    override fun close() {
        closed = true
        generation += 1L
        thumbnails.clear()
    }
}
