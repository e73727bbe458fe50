package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URLEncoder
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import org.json.JSONObject
import drabenor.windows.data.parseMediaItem
import drabenor.windows.data.parseMediaPage
import drabenor.windows.model.PalMediaItem
import drabenor.windows.state.DesktopController

/**
 * Opens a non-modal library dialog for the author of initial. The top shows the opened content,
 * and the bottom shows a paged grid of that author's media, filtered by tab; picking a grid item
 * replaces the top content. Nothing is shown when the author, the media object, its parse or the
 * session token is missing.
 */
fun showPaidTrendMediaLibrary(
    parent: Component,
    controller: DesktopController,
    initial: JSONObject
) {
    val user = paidTrendAuthor(initial) ?: return
    val mediaObject = initial.optJSONObject("media") ?: return
    val openedMedia = parseMediaItem(mediaObject) ?: return
    // The token captured here ties the dialog to the session that opened it, so responses that
    // arrive after a session change are ignored.
    val ownerToken = controller.session?.token ?: return
    val dialog = secondaryDialog(parent, "Медиатека", 740, 780, false)
    val body = ScrollableColumn().apply {
        border = BorderFactory.createEmptyBorder(16, 20, 16, 20)
    }
    dialog.content.add(scrollPane(body), BorderLayout.CENTER)

    // The closures below share these locals as the dialog's only state.
    var closed = false
    var activeContent: PaidTrendContentPanel? = null
    var activeContentObject: JSONObject = initial
    var kind: String? = openedMedia.kind
    // Bumped to discard responses from superseded requests.
    var libraryGeneration = 0
    var contentGeneration = 0
    var nextOffset = 0
    var loading = false
    var albumMedia = emptyList<PalMediaItem>()

    // True only while the dialog is open and the session token still equals the one captured at
    // opening.
    fun currentUser() = !closed && ownerToken == controller.session?.token

    val authorPanel = PaidTrendAuthorPanel(
        icon = { userAvatarIcon(controller, it, 64, false) },
        open = { author ->
            dialog.dispose()
            if (controller.session?.token == ownerToken) openPaidTrendAuthor(parent, controller, author)
        }
    )
    val contentTitle = ContentBodyText(openedMedia.title, 22)
    val contentHost = JPanel(BorderLayout()).apply {
        isOpaque = false
    }
    val gridHost = JPanel(BorderLayout()).apply {
        isOpaque = false
    }
    val gridStatus = label("", 13, PalColors.MUTED)
    val tabs = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
        isOpaque = false
    }
    val moreButton = flatButton("Показать ещё") {}.apply {
        isVisible = false
    }

    // Closes the previous content panel before adding a new one, so only one panel stays alive.
    // The stored object also decides which grid tile renderGrid marks as selected.
    fun showContentObject(item: JSONObject) {
        activeContent?.close()
        activeContent = null
        activeContentObject = item
        contentHost.removeAll()
        authorPanel.render(item)
        contentTitle.text = item.optString("title")
        val panel = PaidTrendContentPanel(
            controller = controller,
            item = item,
            onSwipe = {},
            onOpen = {}
        )
        contentHost.add(panel)
        activeContent = panel
        // Caps the content area at 340 pixels high so it cannot take over the column.
        contentHost.maximumSize = Dimension(Int.MAX_VALUE, 340)
        contentHost.revalidate()
        contentHost.repaint()
    }

    fun loadContent(target: PalMediaItem) {
        // After clicking item A and then item B, contentGeneration is 2; A's response still
        // carries revision 1 and is dropped.
        contentGeneration += 1
        val revision = contentGeneration
        activeContent?.close()
        activeContent = null
        contentHost.removeAll()
        gridStatus.text = "Загрузка…"
        controller.arkObject(
            "/api/v1/trend-credits/content?targetKind=media_item&targetId=${target.id}"
        ) { item, requestError ->
            if (!currentUser() || revision != contentGeneration) return@arkObject
            // Accepts content only when its destination belongs to this author; anything else
            // shows the error or a fallback message.
            if (item != null && item.optJSONObject("destination")?.optString("userId") == user.id) {
                showContentObject(item)
                gridStatus.text = ""
                // Scrolls back to the top so the newly shown content is in view.
                body.scrollRectToVisible(Rectangle(0, 0, 1, 1))
            } else {
                gridStatus.text =
                    requestError ?: "Материал больше недоступен"
            }
        }
    }

    fun renderGrid() {
        gridHost.removeAll()
        val selected = activeContentObject.optString("targetId")
        gridHost.add(
            MediaLibraryGrid(
                controller = controller,
                items = albumMedia,
                selectedId = selected,
                open = ::loadContent,
                actions = { emptyList() },
            )
        )
        gridHost.revalidate()
        gridHost.repaint()
        body.revalidate()
    }

    fun loadLibrary(append: Boolean) {
        // Prevents overlapping page requests. A tab switch clears loading itself, so a new request
        // can start while the old response is discarded by its generation.
        if (loading || !currentUser()) return
        loading = true
        moreButton.isEnabled = false
        val generation = libraryGeneration
        val offset = if (append) nextOffset else 0
        // Kind "photo" adds "&kind=photo"; "all" adds no filter.
        val kindFilter = if (kind == PalMediaAll) "" else "&kind=$kind"
        val path = "/api/v1/users/${URLEncoder.encode(
            user.id,
            "UTF-8"
        )}/media?offset=$offset&limit=24$kindFilter"
        controller.arkObject(path) { result, requestError ->
            if (!currentUser() || generation != libraryGeneration) return@arkObject
            loading = false
            moreButton.isEnabled = true
            val page = result?.let(::parseMediaPage)
            // On failure the more button turns into a retry. Its listener appends only when items
            // are already loaded, so a retry on an empty grid starts again from offset 0.
            if (page == null) {
                gridStatus.text = requestError ?: "Не удалось загрузить медиатеку"
                moreButton.isVisible = true
                moreButton.text = "Повторить"
                return@arkObject
            }
            // Keeps only the author's profile-visible items; distinctBy drops an item repeated
            // across pages.
            val allowed = page.items.filter {
                it.ownerId == user.id && it.visibility == PalVisibilityProfile
            }
            albumMedia = (if (append) albumMedia + allowed else allowed).distinctBy { it.id }
            nextOffset = page.nextOffset
            // Hidden unless the offset advanced. For example, a request at offset 24 that returns
            // nextOffset 24 hides the button instead of fetching the same page again.
            moreButton.isVisible = page.hasMore && nextOffset > offset
            moreButton.text = "Показать ещё"
            gridStatus.text = if (albumMedia.isEmpty()) {
                "В этом разделе пока нет открытых материалов"
            } else {
                ""
            }
            renderGrid()
        }
    }
    // A tab is highlighted at start only if its value equals the opened media's kind.
    listOf(
        PalMediaAll to "Медиатека",
        PalMediaPhoto to "Фото",
        PalMediaVideo to "Видео",
        PalMediaAudio to "Музыка",
        PalMediaApplication to "Приложения"
    ).forEach { (value, label) ->
        tabs.add(flatButton(label) {
            kind = value
            // Bumping the generation and clearing the items makes any pending page response stale
            // before the first page of the new kind is requested.
            libraryGeneration += 1
            loading = false
            albumMedia = emptyList()
            nextOffset = 0
            renderGrid()
            tabs.components.filterIsInstance<JButton>().forEach {
                it.foreground = if (it.text == label) PalColors.BLUE else PalColors.MUTED
            }
            loadLibrary(append = false)
        }).foreground =
            if (value == kind) PalColors.BLUE else PalColors.MUTED
    }
    moreButton.addActionListener { loadLibrary(append = albumMedia.isNotEmpty()) }

    body.add(authorPanel)
    body.add(vGap(12))
    body.add(contentTitle)
    body.add(vGap(12))
    body.add(contentHost)
    body.add(vGap(16))
    body.add(tabs)
    body.add(gridStatus)
    body.add(gridHost)
    body.add(moreButton)
    // Closes the dialog when the session token changes; otherwise it only repaints.
    val subscription = controller.addListener {
        if (controller.session?.token != ownerToken) dialog.dispose() else dialog.content.repaint()
    }
    dialog.dialog.addWindowListener(object : WindowAdapter() {
        override fun windowClosed(event: WindowEvent?) {
            // Setting closed and bumping both generations makes every pending callback return
            // early; the content panel and the controller listener are released here.
            closed = true
            libraryGeneration += 1
            contentGeneration += 1
            activeContent?.close()
            activeContent = null
            subscription.close()
        }
    })
    // Initial content and the first library page load only after the dialog is shown.
    dialog.openAfterShown {
        showContentObject(initial)
        loadLibrary(append = false)
    }
}

/**
 * "all" is the tab value that sends no kind filter.
 */
private const val PalMediaAll = "all"

private const val PalMediaPhoto = "photo"

private const val PalMediaVideo = "video"

private const val PalMediaAudio = "audio"

private const val PalMediaApplication = "application"

/**
 * Only items with this visibility are kept in the grid.
 */
private const val PalVisibilityProfile = "profile"
