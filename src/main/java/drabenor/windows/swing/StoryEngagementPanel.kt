/*
 * Shows a story's view and reaction counts, with buttons to react, share and, for the user's own
 * story, list who viewed, reacted or forwarded. Statistics come through the injected request
 * function or, when it is null, through the controller, and the panel keeps the latest root
 * message it gets from acceptThread or refresh. A refresh runs once after the panel joins a
 * hierarchy and then every 15 seconds while its window is active. A generation counter drops
 * answers that arrive after a newer request or after removal.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.PopupMenuEvent
import javax.swing.event.PopupMenuListener
import org.json.JSONObject
import drabenor.windows.data.parseMessage
import drabenor.windows.data.parseUser
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.model.MessageViewersPage
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalStory
import drabenor.windows.state.DesktopController

class StoryEngagementPanel(
    private val controller: DesktopController,
    private val story: PalStory,
    private val onInteraction: () -> Unit = {},
    private val request: ((String, (JSONObject?, String?) -> Unit) -> Unit)? = null,
) : JPanel(BorderLayout()) {
    private val views = flatButton(story.viewCount.toString(), LineIcon(Glyph.VISIBILITY, Color.WHITE, 19)) { list("views") }
    // For the user's own story, a click lists who reacted to the root message; otherwise it opens
    // the reaction picker. The isDisplayable check skips the dialog if the panel was removed
    // before the answer came.
    private val reactions = flatButton("0", EmojiArt.icon("❤️", 19)) {
        if (story.mine) {
            root?.let {
                onInteraction()
                controller.messageReactionUsers(it) { rows ->
                    if (isDisplayable) showUsersDialog(
                        this,
                        "Кто поставил реакции",
                        rows.map { row -> row.second },
                        rows.map { row -> row.first },
                        controller
                    )
                }
            }
        } else react()
    }
    private var root: PalMessage? = null
    // Raised for each refresh request and on removal; each response compares its captured token
    // against it.
    private var generation = 0L
    // Blocks overlapping refreshes; cleared when the matching response arrives or when the panel
    // is removed.
    private var loading = false
    // Swing timers fire on the event thread, so refresh touches components directly.
    private val timer = Timer(15_000) {
        if (isShowing && SwingUtilities.getWindowAncestor(this)?.isActive == true) refresh()
    }

    init {
        name = "storyEngagement"
        isOpaque = false
        border = BorderFactory.createEmptyBorder(2, 10, 2, 10)
        views.name = "storyViews"; views.toolTipText = "Просмотры"; views.isEnabled = story.mine
        reactions.name = "storyReactions"; reactions.toolTipText = "Реакции"
        val left = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply { isOpaque = false }
        listOf(views, reactions).forEach {
            it.font = palFont(13); it.foreground = Color.WHITE; it.margin = Insets(5, 7, 5, 7)
            it.preferredSize = Dimension(72, 44); left.add(it)
        }
        add(left, BorderLayout.WEST)
        val right = JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply { isOpaque = false }
        val add = flatButton(icon = EmojiArt.icon("🙂", 26)) { react() }
        add.name = "storyAddReaction"; add.toolTipText = "Добавить реакцию"; add.preferredSize = Dimension(44, 44); right.add(add)
        val share = flatButton(icon = LineIcon(Glyph.SHARE, Color.WHITE, 22)) { share() }
        share.name = "storyShare"; share.toolTipText = "Поделиться"; share.preferredSize = Dimension(44, 44)
        if (story.mine) {
            val menu = JPopupMenu().apply { background = Color.WHITE }
            menu.addPopupMenuListener(object : PopupMenuListener {
                override fun popupMenuWillBecomeVisible(event: PopupMenuEvent) { onInteraction() }
                override fun popupMenuWillBecomeInvisible(event: PopupMenuEvent) = Unit
                override fun popupMenuCanceled(event: PopupMenuEvent) = Unit
            })
            val forwards = JMenuItem(DesktopI18n.text("Кто переслал")).apply {
                background = Color.WHITE
                isOpaque = true
                addActionListener { list("forwards") }
            }
            menu.add(forwards)
            share.componentPopupMenu = menu
        }
        right.add(share); add(right, BorderLayout.EAST)
    }

    // The previous root is kept when the JSON has no rootMessage. The count is the sum over all
    // reactions: counts 2 and 3 show "5", and no root or no reactions show "0".
    fun acceptThread(value: JSONObject) {
        value.optJSONObject("rootMessage")?.let(::parseMessage)?.let { root = it }
        reactions.text = root?.reactions.orEmpty().sumOf { it.count }.toString()
        refresh()
    }

    // The injected request wins; controller.arkObject is used only when request is null.
    private fun get(path: String, done: (JSONObject?, String?) -> Unit) {
        request?.invoke(path, done)
            ?: controller.arkObject(path, onResult = done)
    }

    fun refresh() {
        if (loading || !isDisplayable) return
        loading = true
        val token = ++generation
        get("/api/v1/stories/${story.id}/statistics") { body, _ ->
            // A newer request or removal from the hierarchy makes this response stale.
            if (token != generation || !isDisplayable) return@get
            // Cleared before the body check so that a failed request, with a null body, does not
            // block later refreshes.
            loading = false
            body ?: return@get
            views.text = body.optInt("viewCount").toString()
            // The statistics root may come without attachments, so an empty list falls back to the
            // attachments already known.
            body.optJSONObject("rootMessage")?.let(::parseMessage)?.let { latest ->
                root = latest.copy(attachments = latest.attachments.ifEmpty { root?.attachments.orEmpty() })
            }
            reactions.text = root?.reactions.orEmpty().sumOf { it.count }.toString()
            revalidate(); repaint()
        }
    }

    private fun react() {
        // refresh is passed as the callback, so counts update after the picker finishes.
        root?.let { onInteraction(); showMessageReactionPicker(this, controller, it, this::refresh) }
    }

    private fun share() {
        root?.let { onInteraction(); showMessageShareDialog(this, controller, listOf(it), controller.conversations, this::refresh) }
    }

    // Only "views" gets the viewer texts; any other kind, such as "forwards", gets the forward
    // texts, and kind is passed straight into the activity query.
    private fun list(kind: String) {
        if (!story.mine) return
        val message = root ?: return
        onInteraction()
        showMessageViewers(
            this,
            controller,
            message,
            title = if (kind == "views") "Кто просмотрел" else "Кто переслал",
            emptyText = if (kind == "views") "Просмотров пока нет" else "Пересылок пока нет",
            totalLabel = if (kind == "views") "Просмотрели" else "Пересылок",
        ) { offset, done ->
            get("/api/v1/stories/${story.id}/activity?kind=$kind&offset=$offset&limit=100") { body, error ->
                val viewers = body?.optJSONArray("users")
                // A page is built only when a body arrived; a missing users array gives an empty
                // list, optInt gives 0 for missing totals, and the error is passed along
                // unchanged.
                done(body?.run {
                    MessageViewersPage(
                        users = List(viewers?.length() ?: 0) { parseUser(viewers!!.getJSONObject(it)) },
                        total = optInt("total"),
                        nextOffset = optInt("nextOffset"),
                        hasMore = optBoolean("hasMore"),
                    )
                }, error)
            }
        }
    }

    // invokeLater defers the first refresh until addNotify has finished, so isDisplayable is
    // already true.
    override fun addNotify() { super.addNotify(); timer.start(); SwingUtilities.invokeLater(::refresh) }
    // Raising generation makes any in-flight response stale, and resetting loading lets a re-added
    // panel refresh again.
    override fun removeNotify() { generation += 1; loading = false; timer.stop(); super.removeNotify() }
}
