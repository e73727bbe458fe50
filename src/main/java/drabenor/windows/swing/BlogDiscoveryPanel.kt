/*
 * Shows a grid of squad blog materials for one category and search query, loaded page by page from
 * the blogs feed endpoint. showCatalog sets the key and calls load, which bumps a generation
 * counter and starts fetchPage; fetchPage chains requests by offset and merges, de-duplicates,
 * sorts and caps the results before renderItems rebuilds the rows. Each response and tile click
 * re-checks the captured session, and each response also re-checks the generation, so stale or
 * foreign-account results are ignored. A timer forces a reload every eight seconds while the panel
 * is visible, idle and no dialog is open, and close invalidates anything still pending.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.net.URLEncoder
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.Timer
import kotlin.text.Charsets
import org.json.JSONObject
import drabenor.windows.data.parseBlog
import drabenor.windows.model.PalBlog
import drabenor.windows.model.parsePalSearchInput
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/**
 * The default request forwards to controller.arkObject and passes either a payload or an error to
 * the callback; when openMaterial is null, clicks fall back to showPublicBlogMaterialReader.
 */
class BlogDiscoveryPanel(private val controller: DesktopController,
                         private val request: (String, (JSONObject?, String?) -> Unit) -> Unit = { path, callback -> controller.arkObject(path) { payload, error -> callback(payload, error) } },
                         private val openMaterial: ((PalBlog, JSONObject) -> Unit)? = null) : JPanel(BorderLayout()), AutoCloseable {
    // The session is captured once at construction and is null when nobody is signed in.
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private val title = label("Топ", 20, PalColors.INK, true)
    private val status = uiBodyText("", 13, PalColors.MUTED)
    private val retry = outlinedButton("Повторить") { load(force = true) }
    private val body = ScrollableColumn().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS); border = BorderFactory.createEmptyBorder(16, 20, 20, 20) }
    private val scroll = scrollPane(body)
    private val thumbnails = mutableListOf<MediaRefreshable>()
    private var category = "Популярные"
    private var query: String = ""
    // Holds the last requested category and query pair, so a non-forced load with the same pair is
    // skipped.
    private var requestKey: Pair<String, String>? = null
    // Incremented by every load and by close; a response whose captured value no longer matches is
    // dropped.
    private var generation = 0L
    private var closed = false
    private var loading = false
    private var failure: String? = null
    private var columns = 2
    private var items: List<Item> = emptyList()
    // Lets renderItems skip rebuilding the grid when neither the column count nor the item
    // contents changed.
    private var renderedDigest: String = ""
    private val refreshTimer = Timer(8_000) {
        // Skipping while loading keeps a running page chain from being restarted, and skipping
        // while any JDialog is visible leaves an open reader undisturbed.
        if (isShowing && !loading && Window.getWindows().none { it is JDialog && it.isVisible }) load(force = true)
    }

    override fun addNotify() { super.addNotify(); refreshTimer.start() }
    override fun removeNotify() { refreshTimer.stop(); super.removeNotify() }

    init {
        name = "blogDiscovery"
        background = PalColors.BACKGROUND
        val header = JPanel(BorderLayout(12, 0)).apply {
            background = PalColors.SURFACE
            border = BorderFactory.createEmptyBorder(14, 20, 14, 20)
            add(JPanel(BorderLayout(0, 6)).apply { isOpaque = false; add(title, BorderLayout.NORTH); add(status) })
            add(retry, BorderLayout.EAST)
        }
        add(header, BorderLayout.NORTH)
        add(scroll, BorderLayout.CENTER)
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent?) {
                // For example, a width of 800 gives 2 columns, 1020 or more gives 3, and anything
                // under 640 gives 1.
                val next = if (width >= 1020) 3 else if (width >= 640) 2 else 1
                if (columns != next) { columns = next; renderItems() }
            }
        })
    }

    // With no captured session, the panel stays valid only while the controller also has no
    // session.
    fun belongsToCurrentAccount(): Boolean = !closed && if (account != null) account.matches(controller.session) else controller.session == null

    fun showCatalog(topic: String, search: String) {
        category = topic
        query = search.trim()
        title.text = if (topic == "Популярные") "Топ" else topic
        load(force = false)
    }

    private fun load(force: Boolean) {
        if (!belongsToCurrentAccount()) return
        val key = category to query
        if (!force && requestKey == key) return
        // On a forced reload of the same key, the old items stay on screen until new pages arrive;
        // only a changed key clears them and scrolls to the top.
        val keyChanged = requestKey != key
        requestKey = key
        generation += 1
        val expected = generation
        if (keyChanged) {
            items = emptyList()
            scroll.verticalScrollBar.value = 0
        }
        failure = null
        // Incomplete search input sends no request and shows an empty list instead.
        if (query.isNotBlank() && !parsePalSearchInput(query).ready) {
            loading = false
            items = emptyList()
            renderItems()
            return
        }
        loading = true
        // Renders the loading state only when nothing is shown yet, so a refresh does not blank
        // the existing grid.
        if (items.isEmpty()) renderItems()
        fetchPage(expected, offset = 0, loadedItems = emptyList())
    }

    private fun fetchPage(expected: Long, offset: Int, loadedItems: List<Item>) {
        // The default category is sent as an empty category argument.
        val topicArgument = if (category == "Популярные") "" else category
        val path = "/api/v1/blogs/feed?mode=home&query=${query.encodeQuery()}&category=${topicArgument.encodeQuery()}&offset=$offset&limit=50&squad_only=true"
        request(path) { result, error ->
            if (!belongsToCurrentAccount() || expected != generation) return@request
            if (result == null) {
                loading = false
                failure = error ?: "Не удалось загрузить публикации"
                renderItems()
                return@request
            }
            val array = result.optJSONArray("items")
            val pageItems = mutableListOf<Item>()
            if (array != null) for (index in 0 until array.length()) {
                val entry = array.optJSONObject(index) ?: continue
                val blog = entry.optJSONObject("blog") ?: continue
                // Keeps only entries whose blog is flagged isSquad and whose material has a
                // non-blank id; entries that fail parsing are dropped instead of aborting the
                // page.
                if (!blog.optBoolean("isSquad")) continue
                val material = entry.optJSONObject("material") ?: continue
                if (material.optString("id").isBlank()) continue
                runCatching { Item(parseBlog(blog), material) }.getOrNull()?.let(pageItems::add)
            }
            // distinctBy keeps the first copy, so earlier pages win. Items are sorted by score,
            // then by the publishedAt string, then by id, all descending, and cut to 200.
            items = (loadedItems + pageItems)
                .distinctBy { it.key }
                .sortedWith(compareByDescending<Item> { it.material.optLong("scoreHalfPoints") }
                    .thenByDescending { it.material.optString("publishedAt") }
                    .thenByDescending { it.material.optString("id") })
                .take(200)
            val fetched = array?.length() ?: 0
            // Paging stops on an empty page, when hasMore is false, or at 200. For example,
            // offsets run 0, 50, 100 and 150, and after the page at 150, offset plus fetched
            // reaches 200.
            loading = fetched > 0 && result.optBoolean("hasMore") && items.size < 200 && offset + fetched < 200
            // Первую страницу отрисуем сразу, пока экран пуст; следующие страницы
            // перерисовываются один раз, после загрузки последней, а не на каждом ответе.
            if (!loading || body.componentCount == 0) renderItems()
            // The merged list is passed along as loadedItems, so each later page is merged with
            // everything loaded before it.
            if (loading) fetchPage(expected, offset + fetched, items)
        }
    }

    private fun renderItems() {
        if (closed) return
        val message = failure ?: when {
            loading -> "Загружаем публикации…"
            items.isEmpty() -> "В этом разделе публикаций пока нет"
            else -> "Публикаций: ${items.size}"
        }
        status.text = message
        status.foreground = if (failure == null) PalColors.MUTED else PalColors.DANGER
        retry.isVisible = failure != null
        // The status line above is updated even when this digest matches and the grid is left
        // untouched.
        val digest = "$columns|" + items.map { "${it.blog}${it.material}" }
        if (digest == renderedDigest) return
        renderedDigest = digest
        body.removeAll()
        thumbnails.clear()
        // For example, 5 items in 2 columns give rows of 2, 2 and 1.
        items.chunked(columns).forEach { pair ->
            val row = JPanel(GridLayout(1, columns, 12, 0)).apply {
                isOpaque = false
                alignmentX = Component.LEFT_ALIGNMENT
                preferredSize = Dimension(640, 352)
                maximumSize = Dimension(Int.MAX_VALUE, 352)
            }
            pair.forEach { item ->
                row.add(JPanel(BorderLayout(0, 6)).apply {
                    isOpaque = false
                    add(rawLabel(item.blog.title, 14, PalColors.BLUE, true), BorderLayout.NORTH)
                    // The last lambda collects each tile's refreshable so refreshMedia can reach
                    // it.
                    add(blogMaterialTile(controller, item.material, {
                        // Re-checks the account at click time; the reader's callback forces a
                        // reload.
                        if (belongsToCurrentAccount()) {
                            openMaterial?.invoke(item.blog, item.material)
                                ?: showPublicBlogMaterialReader(this@BlogDiscoveryPanel, controller, item.blog, item.material) { load(force = true) }
                        }
                    }) { thumbnails += it })
                })
            }
            // Pads a short last row with empty panels so its tiles keep the same width as those in
            // full rows.
            repeat(columns - pair.size) { row.add(JPanel().apply { isOpaque = false }) }
            body.add(row)
            body.add(vGap(12))
        }
        body.revalidate()
        body.repaint()
    }

    fun refreshMedia() = thumbnails.forEach { it.refreshMedia() }

    override fun close() {
        refreshTimer.stop()
        closed = true
        // Makes every in-flight response return early.
        generation += 1
        thumbnails.clear()
        items = emptyList()
        body.removeAll()
    }

    private fun String.encodeQuery(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    internal data class Item(val blog: PalBlog, val material: JSONObject) {
        // Combines the blog id and the material id and is used to de-duplicate items across pages.
        val key: String get() = blog.id + ":" + material.optString("id")
    }
}
