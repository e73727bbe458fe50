/*
 * Shows paid-trend entries, held as JSON objects, one at a time, and lets the user page through
 * them with arrow buttons, the left and right keys, or horizontal drags. Each move goes through
 * step, which changes currentIndex and calls render. render rebuilds the heavy parts only when the
 * entry's kind-and-id key changes, and it can ask loadContent and createContent for richer content
 * that arrives later. When the user nears the end of the list, loadMore fetches the next ranking
 * page through request and merges it in. contentGeneration and closed, both also touched by close,
 * make late callbacks do nothing.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Point
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import org.json.JSONObject
import drabenor.windows.model.PalUser

internal class PaidTrendPreviewPanel(
    initial: List<JSONObject>,
    initialIndex: Int,
    initialNext: Int,
    initialMore: Boolean,
    private val image: (JSONObject) -> BufferedImage?,
    private val open: (JSONObject) -> Unit,
    private val request: (String, (JSONObject?, String?) -> Unit) -> Unit,
    private val loadContent: ((JSONObject, (JSONObject?) -> Unit) -> Unit)? = null,
    private val createContent: ((JSONObject, (Int) -> Unit, () -> Unit) -> PaidTrendContentView?)? = null,
    authorIcon: (PalUser) -> Icon = { AvatarIcon(it.displayName, dimension = 64) },
    openAuthor: (JSONObject) -> Unit = {},
    sourceIcon: ((JSONObject) -> Icon?)? = null,
    private val comments: ((JSONObject, JComponent) -> ArkCommentThreadPanel)? = null,
) : JPanel(BorderLayout(0, 12)), AutoCloseable {
    private var entries = initial.toList()
    // With an empty list, lastIndex is -1, so the range collapses to 0..0; render then finds no
    // entry at index 0 and returns without drawing anything.
    internal var currentIndex = initialIndex.coerceIn(0, (entries.size - 1).coerceAtLeast(0))
        private set
    // next is the offset sent with the following page request, and more is whether another page
    // may be fetched.
    private var next = initialNext
    private var more = initialMore
    // loading stops a second request while one is in flight, and it also keeps the forward button
    // disabled at the list end.
    private var loading = false
    private var closed = false
    // Set when forward is pressed on the last entry while more pages exist, so that the completed
    // load moves one entry ahead.
    private var advanceAfterLoad = false
    private val title = ContentBodyText("", 22, PalColors.INK)
    private val author = PaidTrendAuthorPanel(authorIcon, sourceIcon) { if (!closed) openAuthor(it) }
    private val picture = JLabel().apply {
        horizontalAlignment = SwingConstants.CENTER
        name = "trendPreviewImage"
    }
    private val caption = ContentBodyText("", 15, PalColors.INK)
    private val status = label("", 12, PalColors.MUTED)
    private val statistics = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply { isOpaque = false }
    private val contentHost = JPanel(BorderLayout()).apply {
        isOpaque = false
        preferredSize = Dimension(300, 300)
        maximumSize = Dimension(Int.MAX_VALUE, 360)
    }
    private var contentView: PaidTrendContentView? = null
    // The targetKind:targetId key of the entry whose content is built; real keys always contain
    // ':' so a cleared value never matches and forces a rebuild.
    private var displayedKey = ""
    // Raised on every rebuild and on close; async callbacks compare their captured value against
    // it.
    private var contentGeneration = 0
    // Clearing displayedKey makes render treat the current entry as new, so loadContent runs
    // again.
    private val retryContent = flatButton("Повторить") {
        displayedKey = ""
        render()
    }.apply { isVisible = false }
    private val previous = flatButton("←") { step(-1) }.apply {
        accessibleContext.accessibleName = "Предыдущее превью"
    }
    private val following = flatButton("→") { step(1) }.apply {
        accessibleContext.accessibleName = "Следующее превью"
    }
    private val original = flatButton("Открыть тренд") {
        entries.getOrNull(currentIndex)?.let(open)
    }.apply { foreground = PalColors.BLUE }
    private val page = ScrollableColumn()
    private val actions = JPanel(BorderLayout(0, 8))
    private var discussion: ArkCommentThreadPanel? = null

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(16, 20, 16, 20)
        picture.preferredSize = Dimension(300, 300)
        picture.minimumSize = Dimension(0, 300)
        picture.maximumSize = Dimension(Int.MAX_VALUE, 300)
        page.name = "trendPreviewPage"
        page.add(author)
        page.add(vGap(12))
        page.add(title)
        page.add(vGap(12))
        page.add(contentHost)
        page.add(vGap(12))
        page.add(caption)
        page.add(status)
        page.add(retryContent)
        val scroll = scrollPane(page)
        // A mostly horizontal drag of at least 40 px switches to the neighbouring entry.
        val pageSwipe = object : MouseAdapter() {
            private var origin: Point? = null

            override fun mousePressed(event: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(event)) origin = event.point
            }

            override fun mouseReleased(event: MouseEvent) {
                val start = origin ?: return
                origin = null
                val x = event.x - start.x
                val y = event.y - start.y
                if (kotlin.math.abs(x) >= 40 && kotlin.math.abs(x) > kotlin.math.abs(y))
                    step(if (x < 0) 1 else -1)
            }
        }
        // Registered on the viewport too, so drags over empty space below a short page still
        // switch entries.
        page.addMouseListener(pageSwipe)
        scroll.viewport.addMouseListener(pageSwipe)
        add(scroll, BorderLayout.CENTER)

        actions.isOpaque = false
        actions.add(
            JPanel(BorderLayout()).apply {
                isOpaque = false
                add(previous, BorderLayout.WEST)
                add(following, BorderLayout.EAST)
            },
            BorderLayout.NORTH,
        )
        actions.add(
            JPanel(BorderLayout(8, 0)).apply {
                isOpaque = false
                add(original, BorderLayout.WEST)
                add(statistics, BorderLayout.EAST)
            },
            BorderLayout.SOUTH,
        )
        add(actions, BorderLayout.SOUTH)

        // A Swing component with its own mouse listener receives events instead of its parent, so
        // the picture repeats the swipe rule here and adds double-click to open.
        picture.addMouseListener(object : MouseAdapter() {
            private var start: Point? = null

            override fun mousePressed(event: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(event)) start = event.point
            }

            override fun mouseReleased(event: MouseEvent) {
                val origin = start ?: return
                start = null
                val x = event.x - origin.x
                val y = event.y - origin.y
                if (kotlin.math.abs(x) >= 40 && kotlin.math.abs(x) > kotlin.math.abs(y))
                    step(if (x < 0) 1 else -1)
            }

            override fun mouseClicked(event: MouseEvent) {
                if (SwingUtilities.isLeftMouseButton(event) && event.clickCount == 2)
                    entries.getOrNull(currentIndex)?.let(open)
            }
        })
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the arrow keys work while focus is on any child,
        // such as a button.
        listOf("RIGHT" to 1, "LEFT" to -1).forEach { (key, delta) ->
            getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(key), "trend-$key")
            actionMap.put("trend-$key", object : AbstractAction() {
                override fun actionPerformed(event: ActionEvent?) = step(delta)
            })
        }
        render()
    }

    // Example with 5 entries and more=true: at index 4, delta 1 defers to loadMore; at index 2,
    // delta 1 moves to 3, which is at least lastIndex-1=3, so the next page is prefetched.
    // Backward steps clamp at 0.
    internal fun step(delta: Int) {
        if (closed) return
        if (delta > 0 && currentIndex == entries.lastIndex && more) {
            advanceAfterLoad = true
            loadMore()
            return
        }
        currentIndex = (currentIndex + delta).coerceIn(0, entries.lastIndex.coerceAtLeast(0))
        render()
        if (delta > 0 && currentIndex >= entries.lastIndex - 1 && more) loadMore()
    }

    private fun loadMore() {
        // The early render shows loading, which disables the forward button until the response
        // arrives.
        if (loading || !more || closed) return
        loading = true
        render()
        val requested = next
        request("/api/v1/trend-credits/ranking?includeStores=true&offset=$requested") { result, _ ->
            if (closed) return@request
            loading = false
            // A null result cancels any deferred advance; status is set after render so the
            // message stays visible.
            result ?: run {
                advanceAfterLoad = false
                render()
                status.text = "Не удалось загрузить. Нажмите → ещё раз."
                return@request
            }
            val rows = result.optJSONArray("items")
            val loaded = buildList<JSONObject> {
                if (rows != null) {
                    for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { add(it) }
                }
            }
            // New rows are appended and the combined list goes through rankedPaidTrends;
            // currentIndex is kept as the same number.
            entries = rankedPaidTrends(entries + loaded)
            next = result.optInt("nextOffset")
            // More pages are allowed only if the offset advanced: a request at 20 answered with
            // nextOffset 20 (or a missing value, read as 0) stops paging even when hasMore is
            // true.
            more = result.optBoolean("hasMore") && next > requested
            if (advanceAfterLoad && currentIndex < entries.lastIndex) currentIndex++
            advanceAfterLoad = false
            render()
        }
    }

    // Title and statistics are refreshed on every call; author, content, caption and comments are
    // rebuilt only when the entry key changes.
    private fun render() {
        val entry = entries.getOrNull(currentIndex) ?: return
        title.text = entry.optString("title")
        // Profile entries hide the title, get no picture and shrink the content area to zero
        // height.
        title.isVisible = entry.optString("targetKind") != "profile"
        val key = entry.optString("targetKind") + ":" + entry.optString("targetId")
        if (displayedKey != key) {
            author.render(entry)
            displayedKey = key
            // Callbacks from an older generation belong to a previously shown entry and are ignored.
            val generation = ++contentGeneration
            contentView?.close()
            contentView = null
            contentHost.removeAll()
            if (entry.optString("targetKind") != "profile") contentHost.add(picture, BorderLayout.CENTER)
            contentHost.preferredSize = Dimension(300, if (entry.optString("targetKind") == "profile") 0 else 300)
            picture.icon = PaidTrendPreviewIcon(entry, 300, { image(entry) }, false)
            caption.text = entry.optString("summary").ifBlank { entry.optJSONObject("preview")?.optString("text").orEmpty() }
            status.text = ""
            retryContent.isVisible = false
            // With a comments factory, the panel's children are replaced: page and actions move
            // into a column handed to the factory, and the discussion panel fills the centre. Its
            // load is deferred and skipped if the entry changed or the panel closed first.
            comments?.let { create ->
                removeAll()
                val source = ScrollableColumn().apply {
                    add(page)
                    add(actions)
                }
                discussion = create(entry, source)
                add(discussion, BorderLayout.CENTER)
                SwingUtilities.invokeLater {
                    if (!closed && generation == contentGeneration) discussion?.load()
                }
            }
            // The loaded object is used only while this generation is current and its kind and id
            // equal the shown entry; otherwise the failure branch shows the retry button.
            loadContent?.invoke(entry) { loaded ->
                    if (closed || generation != contentGeneration) return@invoke
                    if (loaded != null && loaded.optString("targetKind") == entry.optString("targetKind") &&
                        loaded.optString("targetId") == entry.optString("targetId")
                    ) {
                        val preview = loaded.optJSONObject("previewContent")
                        author.render(loaded)
                        caption.text = preview?.optString("text") ?: loaded.optString("summary")
                        if (loaded.optString("targetKind") != "profile") {
                            // createContent receives step for in-content navigation and a callback
                            // that opens the entry; its height is capped, so a preferred height of
                            // 500 becomes 340.
                            createContent?.invoke(loaded, ::step) { open(entry) }
                                ?.let {
                                    contentView = it
                                    contentHost.removeAll()
                                    contentHost.add(it.component, BorderLayout.CENTER)
                                    contentHost.preferredSize = Dimension(300, it.component.preferredSize.height.coerceAtMost(340))
                                }
                        }
                    } else {
                        contentHost.removeAll()
                        contentHost.preferredSize = Dimension(300, 0)
                        caption.text = ""
                        status.text = "Не удалось загрузить превью"
                        retryContent.isVisible = true
                    }
                    contentHost.revalidate()
                    revalidate()
                    repaint()
            }
        }
        statistics.removeAll()
        statistics.add(paidTrendStatistics(entry))
        previous.isEnabled = currentIndex > 0
        // Forward stays enabled on the last entry only when another page can be fetched and none
        // is loading.
        following.isEnabled = currentIndex < entries.lastIndex || more && !loading
        revalidate()
        repaint()
    }

    // Raising the generation makes pending loadContent and deferred discussion callbacks return
    // early; the content view and discussion panel are then released.
    override fun close() {
        closed = true
        contentGeneration++
        contentView?.close()
        contentView = null
        discussion?.let(::remove)
        discussion = null
    }
}
