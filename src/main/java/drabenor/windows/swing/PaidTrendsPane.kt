/*
 * Shows paid trend entries from a PalPaidTrendFeed, either as tiles in a DiscoveryGridPanel or as
 * a horizontally scrolling row of 60-pixel tiles. The feed is either shared by the controller or
 * built here on top of request. Each feed notification makes render rebuild the whole view from a
 * fresh snapshot. addNotify and removeNotify attach and detach the feed, image and ranking
 * listeners. setActive and renderSession trigger reloads, and clicks on tiles act only while the
 * pane is active and the rendered account still matches currentToken().
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Insets
import java.awt.image.BufferedImage
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingConstants
import org.json.JSONObject
import drabenor.windows.model.PalPaidTrendFeed
import drabenor.windows.model.PalTrendActions
import drabenor.windows.model.paidTrendCaption
import drabenor.windows.state.DesktopController

internal class PaidTrendsPane(
    private val currentToken: () -> String?,
    private val request: (String, (JSONObject?, String?) -> Unit) -> Unit,
    private val openEntry: (Component, JSONObject) -> Unit,
    private val artwork: (JSONObject) -> BufferedImage? = { null },
    sharedFeed: PalPaidTrendFeed? = null,
    /** Grid mode renders the entries as tiles in a [DiscoveryGridPanel];
     *  otherwise they form a horizontally scrolling row. */
    private val gridMode: Boolean = false,
) : JPanel(BorderLayout()) {
    // Optional hooks that replace the default preview, open and author actions; previewEntry is
    // filled in by the controller constructor.
    internal var previewEntry: ((JSONObject) -> Unit)? = null
    internal var originalEntry: ((JSONObject) -> Unit)? = null
    internal var authorEntry: ((JSONObject) -> Unit)? = null
    // Given a repaint callback, returns a handle to close on unmount; only the controller
    // constructor sets it.
    private var observeImages: ((() -> Unit) -> AutoCloseable)? = null
    private var imageUpdates: AutoCloseable? = null
    private var actions: PalTrendActions? = null
    private var updates: AutoCloseable? = null
    // Starts at 0, so the first ranking notification with a nonzero revision counts as a change.
    private var lastRevision = 0L
    private val row = JPanel().apply {
        isOpaque = false; layout = BoxLayout(this, BoxLayout.X_AXIS)
        border = BorderFactory.createEmptyBorder(0, 8, 0, 8)
    }
    // Non-null only in grid mode, and render picks its branch on this.
    private val grid = if (gridMode) DiscoveryGridPanel() else null
    /** Token of the session that was last rendered. */
    private var account: String? = null
    private var active = false
    // The local feed reads actions lazily, so the revision becomes 0 when no actions are set. Its
    // paths are prefixed with "/api/v1/trend-credits", and the failure text from request is
    // dropped.
    private val feed: PalPaidTrendFeed = sharedFeed ?: PalPaidTrendFeed(
        currentToken,
        { actions?.rankingRevision ?: 0L },
        { path, done -> request("/api/v1/trend-credits$path") { value, _ -> done(value) } },
    )
    // Repaint whenever the feed changes.
    private var feedUpdates: AutoCloseable? = feed.listen { render() }
    // Append goes to loadMore; otherwise the feed is refreshed with true as its argument.
    private fun load(append: Boolean) {
        if (append) feed.loadMore() else feed.refresh(true)
    }

    // Views of the feed's current snapshot.
    private val busy get() = feed.snapshot().busy
    private val next get() = feed.snapshot().nextOffset
    private val more get() = feed.snapshot().hasMore
    private val failed get() = feed.snapshot().failed
    private val entries get() = feed.snapshot().items

    // Wires the pane to a DesktopController. This body runs after the primary init, which is why
    // actions and observeImages stay nullable vars.
    constructor(
        controller: DesktopController,
        gridMode: Boolean = false,
    ) : this(
        currentToken = { controller.session?.token },
        request = { path, done -> controller.arkObject(path) { value, failure -> done(value, failure) } },
        openEntry = { parent, entry -> openPaidTrendEntry(parent, controller, entry) },
        artwork = { entry -> paidTrendPreviewImage(controller, entry) },
        sharedFeed = controller.paidTrendFeed,
        gridMode = gridMode,
    ) {
        actions = controller.paidTrends
        observeImages = { repaint -> controller.addListener { repaint() } }
        previewEntry = { entry ->
            showPaidTrendPreview(this, controller, entries, entries.indexOf(entry), next, more, ::openOriginal) {
                val author = authorEntry
                if (author != null) author(it) else openPaidTrendAuthor(this, controller, it)
            }
        }
    }

    init {
        isOpaque = false
        // The grid gets 560 pixels of height, while the row needs only 70 for its 66-pixel tiles.
        preferredSize = Dimension(320, if (gridMode) 560 else 70)
        if (grid != null) {
            add(grid)
        } else {
            // Slim horizontal scrollbar, no vertical one.
            add(scrollPane(row).apply {
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER
                // A scroll step of 68 equals one 60-pixel tile plus its 8-pixel gap.
                border = null; horizontalScrollBar.preferredSize = Dimension(0, 4); horizontalScrollBar.unitIncrement = 68
            })
        }
    }

    /** Opens the entry through [originalEntry] when set, otherwise through [openEntry]. */
    private fun openOriginal(entry: JSONObject) {
        originalEntry?.invoke(entry) ?: openEntry(this, entry)
    }

    override fun addNotify() {
        super.addNotify()
        // Each mount creates fresh image and ranking handles, which removeNotify closes again.
        if (feedUpdates == null) feedUpdates = feed.listen { render() }
        imageUpdates = observeImages?.invoke { repaint() }
        updates = actions?.listen {
            // Track every ranking revision change; reload only while active.
            if (lastRevision != actions?.rankingRevision) {
                lastRevision = actions?.rankingRevision ?: 0L
                if (active) feed.refresh()
            }
        }
    }

    /** Re-renders and reloads only when the signed-in account changes. */
    fun renderSession(token: String?) {
        // An unchanged token, including null to null, does nothing.
        if (account == token) return
        account = token
        render()
        feed.refresh()
    }

    /** Becoming active re-renders the pane and reloads the feed. */
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (active) { render(); feed.refresh() }
    }

    /** Stops all listeners when unmounted; the feed and the last revision are kept. */
    override fun removeNotify() {
        imageUpdates?.close(); imageUpdates = null
        updates?.close(); updates = null
        feedUpdates?.close(); feedUpdates = null
        // A remounted pane stays inactive until setActive(true) is called again.
        active = false
        super.removeNotify()
    }

    /** Rebuilds the grid or the row from the feed snapshot. */
    private fun render() {
        if (grid != null) {
            val cells = entries.map { entry ->
                val full = paidTrendCaption(entry)
                discoveryGridTile(
                    full, { artwork(entry) },
                    // Audio and video entries use the video tile style.
                    paidTrendIsAudio(entry) ||
                            entry.optJSONObject("preview")?.optString("mediaKind") == "video",
                ).also { cell ->
                    installPaidTrendPreviewGesture(cell, {
                        // The guard ignores gestures while the pane is inactive or after the
                        // session changed but before renderSession has caught up.
                        if (active && account == currentToken()) previewEntry?.invoke(entry)
                    }) {
                        if (active && account == currentToken()) openOriginal(entry)
                    }
                }
            }
            val footer = JPanel(FlowLayout(FlowLayout.CENTER)).apply {
                isOpaque = false
                // For an empty grid the message order is: no account, then failure, then loading,
                // then nothing published. The row checks loading before failure.
                if (entries.isEmpty()) add(label(
                    if (account == null) "Войдите в ПалКонт" else if (failed) "Не удалось загрузить тренды"
                    else if (busy) "Загрузка…" else "Пока нет публикаций в трендах", 13, PalColors.MUTED))
                if (busy && entries.isNotEmpty()) add(label("Загрузка…", 13, PalColors.MUTED))
                // Retry appends only when more pages exist and entries are already shown. For
                // example, a failure on the first page gives load(false), a full refresh.
                if (!busy && failed) add(flatButton("Повторить") { load(more && entries.isNotEmpty()) })
                else if (!busy && more) add(flatButton("Ещё") { load(true) })
            }
            // The grid branch ends here, so the row is left untouched in grid mode.
            grid.render(cells, footer)
            return
        }
        // The row is rebuilt from scratch on every render.
        row.removeAll()
        if (entries.isEmpty()) row.add(
            label(
                if (account == null) "Войдите в ПалКонт" else if (busy) "Загрузка…" else if (failed) "Не удалось загрузить тренды" else "Пока нет публикаций в трендах",
                12, PalColors.MUTED,
            ),
        )
        entries.forEachIndexed { index, entry ->
            if (index > 0) row.add(hGap(8))
            val full = paidTrendCaption(entry)
            // The height of 66 is the 52-pixel thumbnail plus the 14-pixel caption.
            val tile = JPanel().apply { isOpaque = false; layout = BoxLayout(this, BoxLayout.Y_AXIS); preferredSize = Dimension(60, 66); minimumSize = preferredSize; maximumSize = preferredSize }
            val thumbnailSurface = JPanel(null).apply { isOpaque = false; preferredSize = Dimension(52, 52); maximumSize = Dimension(52, 52); minimumSize = preferredSize; alignmentX = Component.CENTER_ALIGNMENT }
            // The statistics button is placed at (4, 28) with size 22, over the lower-left of the
            // thumbnail. Because it is added first, it has the lower index and Swing paints it
            // above the preview button.
            thumbnailSurface.add(flatButton(icon = trendsIcon(18)) {
                if (active && account == currentToken()) showPaidTrendStatistics(thumbnailSurface, entry)
            }.apply { name = "trendCircleStatistics"; toolTipText = "Полученные тренды"; accessibleContext.accessibleName = "Полученные тренды"; margin = Insets(0, 0, 0, 0); border = BorderFactory.createEmptyBorder(); horizontalAlignment = SwingConstants.CENTER; setBounds(4, 28, 22, 22) })
            // Escaping "<" in the tooltip keeps Swing from treating a caption that starts with
            // "<html>" as HTML.
            thumbnailSurface.add(flatButton(icon = PaidTrendPreviewIcon(entry, 52, { artwork(entry) }, playableMedia = false)) {}.apply { setBounds(0, 0, 52, 52); accessibleContext.accessibleName = full; alignmentX = Component.CENTER_ALIGNMENT; margin = Insets(0, 0, 0, 0); border = BorderFactory.createEmptyBorder(); horizontalAlignment = SwingConstants.CENTER; toolTipText = full.replace("<", "&lt;"); installPaidTrendPreviewGesture(
                this,
                { if (active && account == currentToken()) previewEntry?.invoke(entry) },
                { if (active && account == currentToken()) openOriginal(entry) },
            ) })
            tile.add(thumbnailSurface)
            tile.add(rawLabel(full, 10, PalColors.MUTED, true).apply { name = "trendCircleCaption"; alignmentX = Component.CENTER_ALIGNMENT; horizontalAlignment = SwingConstants.CENTER; toolTipText = text; preferredSize = Dimension(60, 14); minimumSize = preferredSize; maximumSize = preferredSize })
            row.add(tile)
        }
        // The gap separates the retry or more buttons from the last tile.
        if (failed || more) row.add(hGap(8))
        if (failed) row.add(flatButton("Повторить") { load(false) })
        // "Ещё" stays visible but is disabled while a load is running.
        if (more) row.add(flatButton("Ещё") { load(true) }.apply { isEnabled = !busy })
        // Both calls are needed because removeAll and add change the row after it may already be
        // laid out.
        row.revalidate(); row.repaint()
    }
}
