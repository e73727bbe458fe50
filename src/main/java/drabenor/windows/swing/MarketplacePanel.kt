/*
 * Shows a marketplace feed for the account that was signed in when the panel was built, as a
 * search field, a status line, a grid of listing cards and a load-more button. A MarketplaceFeed
 * holds the listing state and calls render back whenever that state changes. Text edits pass the
 * query to the feed at once but delay the refresh by 300 ms; pressing Enter refreshes immediately.
 * Each action and callback first checks current(), so after close() or a switch to another account
 * the panel stops reacting.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.Timer
import drabenor.windows.model.PalMarketplaceListing
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.MarketplaceClient
import drabenor.windows.state.MarketplaceFeed

/** Marketplace workspace bound to the account that was signed in when it was created. */
internal class MarketplacePanel(
    private val controller: DesktopController,
    val mine: Boolean,
    private val client: MarketplaceClient = MarketplaceClient(controller),
    private val openListing: ((PalMarketplaceListing) -> Unit)? = null,
) : JPanel(BorderLayout(0, 12)), AutoCloseable {
    /**
     * Stays null when nobody was signed in, and then the panel counts as current only while there
     * is still no session.
     */
    private val account = controller.session?.let { DesktopSessionFence.capture(it) }
    private var closed = false
    private val search = JTextField().apply {
        name = "marketplaceSearch"
        font = palFont(15)
        putClientProperty("JTextField.placeholderText", "Поиск товаров и услуг")
        accessibleContext.accessibleName = "Поиск товаров и услуг"
    }
    private val grid = ScrollableColumn()
    private val scroll = scrollPane(grid).apply { viewport.background = PalColors.BACKGROUND }
    private val status = uiBodyText("", 14, PalColors.MUTED).apply { name = "marketplaceStatus" }
    private val refresh = outlinedButton("Обновить") { feed.refresh() }
    private val create = primaryButton("Добавить объявление") {
        if (current() && feed.canCreate) {
            showMarketplaceEditor(this, controller, client, null) {
                feed.refresh()
            }
        }
    }.apply { name = "marketplaceCreate"; isVisible = mine }
    /**
     * The same button retries after an error and otherwise asks the feed for the next page.
     */
    private val next = outlinedButton("Показать ещё") { if (feed.error != null) feed.retry() else feed.next() }
        .apply { name = "marketplaceNext" }

    /**
     * The button lambdas above reach feed only when clicked, which happens after this field is
     * set.
     */
    private val feed = MarketplaceFeed(client, mine, ::render)

    /**
     * The timer is one-shot, so restarting it on every keystroke means the refresh runs only 300
     * ms after the last edit.
     */
    private val searchTimer = Timer(300) { if (current()) feed.refresh() }.apply { isRepeats = false }
    private var columns = 1
    /**
     * Together with renderedColumns, this records what the grid was last built from, so render can
     * skip rebuilding when nothing changed.
     */
    private var renderedItems: List<PalMarketplaceListing>? = null
    private var renderedColumns = 0
    private var subscription: AutoCloseable? = null

    init {
        name = "marketplaceWorkspace"
        background = PalColors.BACKGROUND
        border = BorderFactory.createEmptyBorder(16, 24, 16, 24)
        val top = JPanel(BorderLayout(10, 8)).apply {
            isOpaque = false
            add(JPanel(BorderLayout(8, 0)).apply {
                isOpaque = false
                preferredSize = Dimension(1, 38)
                add(search, BorderLayout.CENTER); add(refresh, BorderLayout.EAST)
            }, BorderLayout.NORTH)
            add(JPanel(BorderLayout(12, 0)).apply {
                isOpaque = false; add(status, BorderLayout.CENTER)
                if (mine) add(create, BorderLayout.EAST)
            }, BorderLayout.SOUTH)
        }
        add(top, BorderLayout.NORTH); add(scroll, BorderLayout.CENTER)
        add(JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)).apply { isOpaque = false; add(next) }, BorderLayout.SOUTH)
        search.document.addDocumentListener(simpleDocumentListener {
            // The query reaches the feed right away, and the list scrolls back to the top, but the
            // network refresh waits for the debounce timer.
            if (current()) { feed.search(search.text); scroll.verticalScrollBar.value = 0; searchTimer.restart() }
        })
        // Stopping the timer prevents a second refresh from the pending debounce after Enter.
        search.addActionListener { searchTimer.stop(); if (current()) feed.refresh() }
        scroll.viewport.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(event: ComponentEvent) {
                val next = storefrontColumns(scroll.viewport.extentSize.width)
                // The grid is rebuilt only when the computed column count changes, not on every
                // pixel of a resize.
                if (next != columns) { columns = next; render() }
            }
        })
        // Any controller change closes the panel once the session belongs to another account, and
        // otherwise repaints it so remote images can redraw.
        render(); subscription = controller.addListener { if (!belongsToCurrentAccount()) close() else refreshImages() }
    }

    /**
     * With a captured account the answer comes from matches; without one it is true only while the
     * session is still null.
     */
    fun belongsToCurrentAccount(): Boolean = account?.matches(controller.session) ?: (controller.session == null)

    private fun current(): Boolean = !closed && belongsToCurrentAccount()

    fun load() { if (current()) feed.refresh() }

    fun refreshImages() {
        repaint()
    }

    private fun render() {
        // Feed callbacks that arrive after close or an account switch are ignored here.
        if (!current()) return
        refresh.isEnabled = !feed.loading && feed.searchReady
        create.isEnabled = feed.canCreate && !feed.loading
        status.foreground = if (feed.error != null) PalColors.DANGER else PalColors.MUTED
        // The branches are checked in order, so a short query hides any error, an error hides
        // loading, and loading hides the counts.
        status.text = when {
            !feed.searchReady -> "Введите минимум два символа"
            feed.error != null -> feed.error!!
            feed.loading -> "Загружаем объявления…"
            mine && feed.loaded -> "Мои объявления: ${feed.ownCount} из ${feed.maxPerUser}"
            feed.loaded && feed.items.isEmpty() -> if (feed.query.isEmpty()) "Пока нет объявлений" else "По этому запросу ничего не найдено"
            else -> "Товары и услуги от пользователей ПалКонт"
        }
        create.toolTipText = if (feed.loaded && !feed.canCreate) "Снимите одно из своих объявлений, чтобы добавить новое" else null
        // The button shows only when a retry is possible or the feed reports a cursor for another
        // page.
        next.isVisible = feed.error != null || feed.nextCursor.isNotEmpty()
        next.text = when { feed.error != null -> "Повторить загрузку"; feed.loading -> "Загрузка…"; else -> "Показать ещё" }
        next.isEnabled = !feed.loading
        // The item lists are compared by equality, so a new list with the same contents does not
        // trigger a rebuild.
        if (renderedItems != feed.items || renderedColumns != columns) {
            renderedItems = feed.items; renderedColumns = columns
            grid.removeAll()
            // For example, 5 items in 2 columns give rows of 2, 2 and 1; the last row gets one
            // empty transparent panel so its card keeps the same width as the others.
            feed.items.chunked(columns).forEachIndexed { rowIndex, row ->
                if (rowIndex > 0) grid.add(vGap(14))
                val line = JPanel(GridLayout(1, columns, 14, 0)).apply {
                    isOpaque = false; preferredSize = Dimension(1, 320); maximumSize = Dimension(Int.MAX_VALUE, 320)
                    row.forEach { add(card(it)) }
                    repeat(columns - row.size) { add(JPanel().apply { isOpaque = false }) }
                }
                grid.add(line)
            }
            grid.revalidate(); grid.repaint()
        }
        revalidate(); repaint()
    }

    private fun card(item: PalMarketplaceListing): ConversationButton {
        val result = ConversationButton {
            if (current()) {
                // A supplied openListing callback takes precedence; otherwise a detail view opens,
                // and the feed refreshes when that view reports back.
                if (openListing != null) openListing.invoke(item)
                else showMarketplaceDetail(this, controller, client, item.id) { feed.refresh() }
            }
        }
        result.name = "marketplaceCard-${item.id}"; result.accessibleContext.accessibleName = "${item.title}, ${item.priceLabel}, ${item.city}"
        result.layout = BorderLayout(0, 10)
        result.border = BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 22), BorderFactory.createEmptyBorder(10, 10, 10, 10))
        result.toolTipText = item.title
        result.add(StoreRemoteImagePanel(controller, "market-${item.id}", item.thumbnailUrl, Glyph.STORE, PalColors.BLUE).apply { preferredSize = Dimension(1, 182) }, BorderLayout.NORTH)
        result.add(ScrollableColumn().apply {
            // The unit is appended after " · " only when it is not blank, so a price "500" with
            // unit "hour" reads "500 · hour".
            add(rawLabel(item.priceLabel + item.priceUnit.takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty(), 17, PalColors.GREEN, true))
            add(vGap(4)); add(rawLabel(item.title, 16, PalColors.INK, true).apply { toolTipText = item.title }); add(vGap(4))
            add(rawLabel(listOf(item.city, item.category).filter(String::isNotBlank).joinToString(" · "), 13, PalColors.MUTED))
        }, BorderLayout.CENTER)
        return result
    }

    override fun close() {
        // The closed flag is set first so that callbacks stop; then the timer and feed shut down,
        // the cards are dropped and the controller listener is removed.
        closed = true; searchTimer.stop(); feed.close(); grid.removeAll(); subscription?.close(); subscription = null
    }
}
