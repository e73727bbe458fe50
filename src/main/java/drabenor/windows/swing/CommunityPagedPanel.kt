/*
 * Paged, searchable list panel that fetches pages through a caller-supplied loader and merges them
 * by key. Every reset bumps a generation counter, and responses carry a validity check tied to
 * that generation and the search text, so stale pages are ignored. Typing clears the list and
 * loads after a 300 ms pause; reload starts from the first page, while refresh keeps following
 * cursors until the previous item count is reached. close stops all further loading.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.Timer

import drabenor.windows.model.CommunityPage

/**
 * Searchable list that loads pages through [loader] and merges them by [key].
 */
internal class CommunityPagedPanel<T : Any>(
    private val key: (T) -> String,
    private val loader: (String, String?, () -> Boolean, (CommunityPage<T>?, String?) -> Unit) -> Unit,
    private val row: (T) -> JComponent,
    search: Boolean = true
) : JPanel(BorderLayout(0, 10)), AutoCloseable {
    val query = JTextField().apply {
        name = "communitySearch"; preferredSize = Dimension(400, 40)
        accessibleContext.accessibleName = "Поиск"
        putClientProperty("JTextField.placeholderText", "Поиск")
        putClientProperty("JTextField.leadingIcon", LineIcon(Glyph.SEARCH, PalColors.MUTED, 17))
    }
    val toolbar = JPanel(GridLayout(0, 2, 6, 4)).apply { isOpaque = false }
    val heading = ScrollableColumn()
    private val rows = ScrollableColumn()
    private val status = label("", 13, PalColors.MUTED)
    private val more = outlinedButton("Показать ещё", ::loadNext).apply { name = "communityMore" }
    private val retry = outlinedButton("Повторить") { request(lastCursor) }
    /**
     * One-shot: each restart pushes the load 300 ms past the last keystroke.
     */
    private val debounce = Timer(300) { reload() }.apply { isRepeats = false }
    /**
     * Incremented on every reset and on close; a request is valid only while it matches the value
     * captured at start.
     */
    private var generation = 0
    private var disposed = false
    private var loading = false
    private var lastCursor: String? = null
    private var cursor: String? = null
    /**
     * Item count to restore after a refresh; zero for a plain reload.
     */
    private var restoreCount = 0
    /**
     * Cursors already loaded in this generation; a next cursor seen again ends paging.
     */
    private val visited = mutableSetOf<String>()
    var items: List<T> = emptyList()
        private set

    init {
        name = "communityPagedPanel"
        background = PalColors.SURFACE; border = BorderFactory.createEmptyBorder(12, 20, 16, 20)
        add(JPanel(BorderLayout(0,8)).apply { isOpaque=false; if(search) add(query,BorderLayout.NORTH); add(toolbar,BorderLayout.CENTER); add(heading,BorderLayout.SOUTH) }, BorderLayout.NORTH)
        add(settingsScroll(rows), BorderLayout.CENTER)
        add(JPanel(BorderLayout(6,0)).apply { isOpaque=false; add(status); add(JPanel(FlowLayout(FlowLayout.RIGHT,6,0)).apply{isOpaque=false;add(retry);add(more)}, BorderLayout.EAST) }, BorderLayout.SOUTH)
        more.isVisible = false; retry.isVisible = false
        // Clears immediately and bumps the generation so in-flight pages are discarded; the fetch
        // waits for the debounce.
        query.document.addDocumentListener(simpleDocumentListener { generation += 1; loading = false; cursor = null; items = emptyList(); visited.clear(); rows.removeAll(); more.isVisible=false; retry.isVisible=false; status.text="Ищем…"; debounce.restart(); revalidate(); repaint() })
    }
    fun reload() { beginRefresh(false) }
    fun refresh() { beginRefresh(true) }
    private fun beginRefresh(preserveDepth: Boolean) { if (!disposed) { restoreCount = if (preserveDepth) items.size else 0; debounce.stop(); generation += 1; loading = false; visited.clear(); request(null) } }
    /**
     * No-op while a request is pending or when no next cursor is known.
     */
    fun loadNext() { if (!disposed && !loading) cursor?.let { request(it) } }
    /**
     * Only one request runs at a time; loading is reset by completion or by a new generation.
     */
    private fun request(next: String?) { if (disposed || loading) return
        loading = true; lastCursor = next; val expected = generation; val searched = query.text.trim(); status.text = "Загружаем…"; retry.isVisible=false; more.isEnabled=false
        val valid = { !disposed && generation == expected && query.text.trim() == searched }
        loader(searched, next, valid) { page, problem ->
            if (!valid()) return@loader
            loading = false; more.isEnabled = true
            if (page == null) { status.text = problem ?: "Не удалось загрузить"; retry.isVisible = true; return@loader }
            if (next != null) visited += next
            // Example: items [a, b] plus page [b2, c], where b2 has b's key, gives [a, b2, c]; a
            // first page replaces everything.
            items = LinkedHashMap<String, T>().let { merged -> for (item in (if (next == null) emptyList() else items) + page.items) merged[key(item)] = item; merged.values.toList() }
            // A blank or already visited cursor ends paging.
            cursor = page.nextCursor?.takeIf { it.isNotBlank() && it !in visited }
            rows.removeAll(); items.forEach { rows.add(row(it)); rows.add(vGap(5)) }
            // A repeated cursor takes precedence and asks the user to refresh.
            status.text = when { page.nextCursor != null && page.nextCursor in visited -> "Список изменился. Обновите его"; items.isEmpty() -> "Ничего не найдено"; page.total != null -> "Показано: ${items.size} из ${page.total}"; else -> "Показано: ${items.size}" }
            more.isVisible = cursor != null; revalidate(); repaint()
            // Example: refreshing with 40 items shown loads pages until at least 40 are back or no
            // cursor remains.
            if (items.size < restoreCount) cursor?.let { request(it) }
        }
    }
    override fun close() { disposed = true; generation++; debounce.stop(); items=emptyList(); rows.removeAll() }
}
