/*
 * Hosts a list pane on the left and a card-switched detail area in the center, shown through a
 * reader host. Each snapshot passed to render picks a selection for the current destination, then
 * refreshes the list, the detail card and any store loading. List callbacks either select an item
 * or swap an embedded workspace or blog-discovery card into the detail area. Opening either of
 * those closes the other and removes its card from detailHost. The last snapshot, the selection
 * per destination and the last handled request id persist between calls.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Dimension
import javax.swing.JPanel
import javax.swing.SwingUtilities
import drabenor.windows.model.PalMediaItem
import drabenor.windows.model.RootDestination
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSnapshot

class ExplorePanel(
    private val controller: DesktopController,
    onSettings: () -> Unit
) : JPanel(BorderLayout()) {
    /**
     * List callbacks route back into this panel, so every user action on the list passes through
     * selectItem, openDomainWorkspace or openMediaComments.
     */
    private val listPane = ExploreListPane(
        controller = controller,
        onSettings = onSettings,
        onSelect = ::selectItem,
        onOpenDomainWorkspace = ::openDomainWorkspace,
        onOpenMediaComments = ::openMediaComments
    )
    private val detailCards = CardLayout()
    private val detailHost = JPanel(detailCards)
    /**
     * Only readerHost is added to the layout, so detailHost and its cards are displayed through
     * it.
     */
    private val readerHost = drabenor.windows.swing.WorkspaceReaderHost(detailHost)
    private val detailPane = ExploreDetailPane(controller, ::openDomainWorkspace)
    private val storefrontPane = StorefrontDetailPane(controller)
    /**
     * Remembers the selected key for each destination; the key is an empty string when that
     * destination has no selectable items.
     */
    private val selectionByDestination = linkedMapOf<RootDestination, String>()
    private var snapshot: DesktopSnapshot? = null
    /**
     * Requests with an id at or below this value are ignored, so a snapshot that repeats an old
     * request cannot override a later user selection.
     */
    private var handledSelectionRequestId: Long = 0
    private var domainWorkspace: ArkServicesWorkspace? = null
    /**
     * Records the destination that was active when the workspace opened; render drops the
     * workspace once the destination differs.
     */
    private var domainDestination: RootDestination? = null
    private var blogDiscovery: BlogDiscoveryPanel? = null

    init {
        background = PalColors.SURFACE
        listPane.bindStorefront(storefrontPane)
        listPane.onBlogCatalog = ::openBlogCatalog
        // BorderLayout uses only the width for WEST, so the list column stays 365 pixels wide and
        // stretches vertically.
        listPane.preferredSize = Dimension(365, 100)
        add(listPane, BorderLayout.WEST)
        detailHost.add(detailPane, "generic")
        detailHost.add(storefrontPane, "stores")
        add(readerHost, BorderLayout.CENTER)
    }

    /**
     * Tears down the transient cards without re-rendering the detail area.
     */
    fun deactivate() {
        readerHost.clear()
        closeBlogDiscovery()
        closeDomainWorkspace(renderDetail = false)
        listPane.deactivate()
        detailPane.deactivate()
    }

    fun render(value: DesktopSnapshot) {
        // On the first render the previous snapshot is null, so the revision is compared against
        // null.
        val mediaChanged = snapshot?.mediaRevision != value.mediaRevision
        snapshot = value
        val request = value.selectionRequest
        // Apply an external selection request only once and only if its target is known.
        if (
            request != null &&
                request.id > handledSelectionRequestId &&
                request.destination == value.destination &&
                (itemKeys(value).contains(request.key) ||
                    value.destination == RootDestination.BLOGS &&
                    value.blogs.any { "blog:${it.id}" == request.key })
        ) {
            // The id is recorded first, so this request is applied exactly once even though later
            // snapshots still carry it.
            handledSelectionRequestId = request.id
            closeBlogDiscovery()
            closeDomainWorkspace(renderDetail = false)
            if (value.destination == RootDestination.BLOGS) {
                listPane.revealRequestedBlog()
            }
            selectionByDestination[value.destination] = request.key
        }
        val keys = itemKeys(value)
        val current = selectionByDestination[value.destination]
        // A non-squad blog selected by key, such as "blog:7", may be missing from the selectable
        // keys; in that case it is kept instead of being reset.
        val linkedLegacyBlogPresent = value.destination == RootDestination.BLOGS &&
            value.blogs.any { !it.isSquad && current == "blog:${it.id}" }
        if (current !in keys && !linkedLegacyBlogPresent) {
            // Falls back to the first key, or to an empty string when the list is empty.
            selectionByDestination[value.destination] = keys.firstOrNull().orEmpty()
        }
        val selectedKey = selectionByDestination[value.destination].orEmpty()
        readerHost.resetScope(
            listOf(value.session?.token, value.destination, selectedKey)
        )
        listPane.render(value, selectedKey)
        if (value.destination == RootDestination.BLOGS) {
            // The comparison with false skips a null panel and closes one that reports it no
            // longer belongs to the current account.
            if (blogDiscovery?.belongsToCurrentAccount() == false) {
                closeBlogDiscovery()
            }
        } else {
            closeBlogDiscovery()
        }
        blogDiscovery?.refreshMedia()
        if (mediaChanged) domainWorkspace?.let(::refreshMedia)
        // The detail card is re-rendered only when no overlay is showing for this destination;
        // otherwise the open workspace or discovery card stays visible.
        if (blogDiscovery == null && (domainWorkspace == null || domainDestination != value.destination)) {
            closeDomainWorkspace(renderDetail = false)
            renderDetail(value, selectedKey)
        }
        loadSelectedStore(value, selectedKey)
    }

    /**
     * The discovery panel is closed even when no snapshot exists yet; the workspace is closed only
     * after a snapshot is present.
     */
    private fun selectItem(key: String) {
        readerHost.clear()
        listPane.cancelPendingCatalog()
        closeBlogDiscovery()
        val value = snapshot ?: return
        closeDomainWorkspace(renderDetail = false)
        selectionByDestination[value.destination] = key
        readerHost.resetScope(
            listOf(value.session?.token, value.destination, key)
        )
        listPane.render(value, key)
        renderDetail(value, key)
        loadSelectedStore(value, key)
    }

    private fun openMediaComments(item: PalMediaItem, key: String) {
        selectItem(key)
        // Deferred to a later event so the comments open after selectItem has rendered the detail
        // pane.
        SwingUtilities.invokeLater {
            detailPane.showMediaComments(item)
        }
    }

    private fun openDomainWorkspace(page: ArkWorkspacePage) {
        readerHost.clear()
        closeBlogDiscovery()
        val value = snapshot ?: return
        closeDomainWorkspace(renderDetail = false)
        val workspace = ArkServicesWorkspace(
            controller = controller,
            initialPage = page,
            onClose = { closeDomainWorkspace(renderDetail = true) },
            embedded = true
        )
        domainWorkspace = workspace
        domainDestination = value.destination
        detailHost.add(workspace, "domain")
        detailCards.show(detailHost, "domain")
        detailHost.revalidate()
        detailHost.repaint()
    }

    private fun openBlogCatalog(category: String, query: String) {
        readerHost.clear()
        val snapshot = snapshot ?: return
        if (snapshot.destination != RootDestination.BLOGS) {
            return
        }
        // Each catalog request (entering Сквад, a section, a search, a new squad) reads the list again.
        controller.loadBlogs()
        // With a blank query, "Мой блог" opens the workspace on its blog page instead of the
        // catalog, after the list reload has already been requested.
        if (category == "Мой блог" && query.isBlank()) {
            openDomainWorkspace(ArkWorkspacePage.BLOG)
            return
        }
        closeDomainWorkspace(renderDetail = false)
        // The discovery panel is reused between requests, and its card is added to detailHost only
        // when the panel is first created.
        val discovery = blogDiscovery ?: BlogDiscoveryPanel(controller).also {
            blogDiscovery = it
            detailHost.add(it, "blog-discovery")
        }
        detailCards.show(detailHost, "blog-discovery")
        discovery.showCatalog(
            topic = category.takeIf { it != "Мой блог" } ?: "Популярные",
            search = query
        )
    }

    private fun closeBlogDiscovery() {
        blogDiscovery?.let {
            it.close()
            detailHost.remove(it)
        }
        blogDiscovery = null
    }

    private fun closeDomainWorkspace(renderDetail: Boolean) {
        // Returns without doing anything when no workspace is open; with renderDetail set, it
        // shows the remembered selection again.
        val workspace = domainWorkspace ?: return
        workspace.close()
        detailHost.remove(workspace)
        domainWorkspace = null
        domainDestination = null
        if (renderDetail) {
            val value = snapshot ?: return
            renderDetail(value, selectionByDestination[value.destination].orEmpty())
        }
    }

    private fun renderDetail(value: DesktopSnapshot, key: String) {
        if (value.destination == RootDestination.STORES) {
            detailCards.show(detailHost, "stores")
            storefrontPane.render(value, key)
        } else {
            detailCards.show(detailHost, "generic")
            detailPane.render(value, key)
        }
    }

    private fun loadSelectedStore(value: DesktopSnapshot, key: String) {
        if (value.destination != RootDestination.STORES) {
            return
        }
        // "store:42" yields 42; a key that does not parse as a number loads nothing.
        val id = key.removePrefix("store:").toIntOrNull() ?: return
        controller.loadStoreDetail(id)
    }

    private fun itemKeys(value: DesktopSnapshot): List<String> =
        listPane.selectableKeys(value)
}
