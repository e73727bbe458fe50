/*
 * Pages through a user's profile subscriptions from the controller and lets the user open one. The
 * panel is tied to the session token read at construction. If the controller reports a different
 * token, the panel suspends and closes. A generation counter is raised by each load and by
 * suspendData, and every asynchronous callback compares it with the value it captured, so stale
 * results are dropped. The flags active, disposed, loading and opening stop work from running
 * twice at once or after teardown.
 */
package drabenor.windows.swing

import java.awt.BorderLayout

import javax.swing.BorderFactory
import javax.swing.JPanel

import drabenor.windows.model.PalProfileSubscription
import drabenor.windows.model.ProfileSubscriptionsState
import drabenor.windows.state.DesktopController

internal class ProfileSubscriptionsPanel(
    private val controller: DesktopController,
    private val userId: String,
    private val onOpened: () -> Unit,
    private val onClose: () -> Unit,
) : JPanel(BorderLayout(0, 12)), AutoCloseable {
    /**
     * Read once; any later snapshot or callback that carries a different token counts as a session
     * change.
     */
    private val account = controller.session?.token
    private val page = ProfileSubscriptionsState()
    private val list = ScrollableColumn().apply { isOpaque = false }
    private val status = label("Загружаем подписки…", 14, PalColors.MUTED)
    private val more = outlinedButton("Показать ещё") { load() }
    private val retry = outlinedButton("Повторить") {
        page.clear()
        load()
    }
    /**
     * When the token changes, data is dropped and the dialog is closed; any other controller
     * update only repaints the rows.
     */
    private val listener = controller.addListener { snapshot ->
        if (snapshot.session?.token != account) {
            suspendData()
            onClose()
        } else {
            list.repaint()
        }
    }
    /**
     * Example: a load captures 3, then suspendData raises it to 4, so the late result for 3 is
     * ignored.
     */
    private var generation = 0L
    private var active = false
    private var disposed = false
    private var loading = false
    private var opening = false

    init {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 18, 18, 18)
        add(settingsScroll(list), BorderLayout.CENTER)
        add(
            ScrollableColumn().apply {
                isOpaque = false
                add(status)
                add(vGap(8))
                add(retry)
                add(more)
            },
            BorderLayout.SOUTH,
        )
        more.isVisible = false
        retry.isVisible = false
    }

    /**
     * The page is cleared here, so each reactivation starts again from the first page.
     */
    fun resume() {
        if (disposed || active) {
            return
        }
        active = true
        page.clear()
        load()
    }

    fun suspendData() {
        active = false
        // Invalidates in-flight load and open callbacks. loading is reset because their results
        // will never be applied, and otherwise later loads would stay blocked.
        generation++
        loading = false
        opening = false
        page.clear()
        list.removeAll()
        retry.isVisible = false
        more.isVisible = false
        status.text = ""
        revalidate()
        repaint()
    }

    /**
     * Only one request runs at a time; "Show more" clicks made while loading are ignored.
     */
    private fun load() {
        if (disposed || !active || loading) {
            return
        }
        val expected = ++generation
        loading = true
        retry.isVisible = false
        more.isVisible = false
        status.text = "Загружаем подписки…"
        status.foreground = PalColors.MUTED
        // The offset comes from the page state, so after clear() the first page is requested
        // again.
        controller.profileSubscriptions(userId, page.nextOffset) { result, error ->
            if (disposed || !active || generation != expected || controller.session?.token != account) {
                return@profileSubscriptions
            }
            loading = false
            if (result == null) {
                page.clear()
                list.removeAll()
            } else {
                page.accept(result)
            }
            list.removeAll()
            page.items.forEach { item ->
                list.add(profileSubscriptionRow(controller, item) { open(item) })
            }
            // On success, the hidden message takes priority over the empty message. On failure,
            // the controller's error is shown, or a generic fallback if there is none.
            status.text = result?.let {
                when {
                    !page.visible -> "Подписки скрыты"
                    page.items.isEmpty() -> "Подписок пока нет"
                    else -> ""
                }
            } ?: error ?: "Не удалось загрузить подписки"
            status.foreground = if (result == null) PalColors.DANGER else PalColors.MUTED
            // The next-page button depends on the accumulated page state; retry appears only after
            // a failure.
            more.isVisible = page.hasMore
            retry.isVisible = result == null
            revalidate()
            repaint()
        }
    }

    /**
     * Only one open request is allowed at a time.
     */
    private fun open(item: PalProfileSubscription) {
        if (disposed || !active || opening) {
            return
        }
        opening = true
        // Captured without raising the counter, so only a later load or suspend makes this open
        // stale.
        val expected = generation
        controller.openProfileSubscription(
            userId,
            item,
            isCurrent = { isCurrent(expected) },
            onOpen = { room ->
                opening = false
                if (isCurrent(expected)) {
                    showPublicConversationPreview(
                        parent = this,
                        controller = controller,
                        conversation = room,
                        onJoined = onOpened,
                    )
                }
            },
            onLocalOpen = {
                opening = false
                if (isCurrent(expected)) {
                    onOpened()
                }
            },
            onError = { message ->
                opening = false
                if (isCurrent(expected)) {
                    // A failed open also clears the loaded list, so retry reloads from the first
                    // page.
                    page.clear()
                    list.removeAll()
                    retry.isVisible = true
                    status.text = message
                    revalidate()
                    repaint()
                }
            },
        )
    }

    /**
     * This is the same freshness test that load applies to its results.
     */
    private fun isCurrent(expected: Long): Boolean =
        !disposed && active && generation == expected && controller.session?.token == account

    override fun close() {
        // Marked disposed first so that resume and load stay no-ops afterwards; the controller
        // listener is then released.
        disposed = true
        suspendData()
        listener.close()
    }
}
