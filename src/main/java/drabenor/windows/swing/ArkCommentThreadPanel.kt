/*
 * Shows the comment thread attached to one source item, loads it, keeps it current and lets the
 * user post into it. The constructor moves the header, status line, recovery buttons and message
 * list into one scrollable column. It then places the composer below that column, floating over
 * it, or in a split pane next to the source. load() sends a request through either the supplied
 * loader or a POST to openPath; its callback passes the result to render(), which stores the
 * thread ids, the posting permission and the message rows. Live events seen while the panel is
 * displayed trigger a debounced reload, and loadOlder() pages backwards and merges into the last
 * response.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.SwingUtilities
import javax.swing.Timer

import org.json.JSONArray
import org.json.JSONObject

import drabenor.windows.data.parseConversation
import drabenor.windows.data.parseMessage
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalConversation
import drabenor.windows.state.DesktopController

/**
 * The optional arguments choose the layout: embedded drops the outer scroll pane and adds its own
 * border, sourceBeside puts sourceContent in a split pane, and fillSourceViewport sizes
 * sourceContent to the viewport and floats the composer over the history.
 */
internal class ArkCommentThreadPanel(
    private val controller: DesktopController,
    private val openPath: String,
    private val sourceTitle: String,
    private val configureLabel: String? = null,
    private val onConfigure: ((Component, () -> Unit) -> Unit)? = null,
    private val embedded: Boolean = false,
    private val onClose: (() -> Unit)? = null,
    private val afterOpenChat: (() -> Unit)? = null,
    private val onCommentCountChanged: ((Int) -> Unit)? = null,
    private val sourceContent: JComponent? = null,
    private val loadThread: (((JSONObject?, String?) -> Unit) -> Unit)? = null,
    private val onOpenChat: (() -> Unit)? = null,
    private val showOpenChat: Boolean = true,
    private val aboveComposer: JComponent? = null,
    private val onThreadLoaded: ((JSONObject) -> Unit)? = null,
    private val sourceBeside: Boolean = false,
    private val fillSourceViewport: Boolean = false,
    private val colorEmojiButton: Boolean = false,
    private val onComposerHeightChanged: ((Int) -> Unit)? = null
) : JPanel() {
    private val threadHeader = JPanel().apply { isOpaque = false; this.layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    private val messageList = ScrollableColumn().apply { name = "arkCommentMessageList" }
    private val composer = ThreadDraftEditor(controller).apply { name = "arkCommentComposer" }
    private val status = label("Открываем связанный чат…", 11, PalColors.BLUE, true)
    /**
     * Both ids stay blank until render() fills them from a payload, and sending, attaching and
     * opening the chat all need them to be non-blank.
     */
    private var discussionId = ""
    private var rootMessageId = ""
    /**
     * Each load() increments this counter and its callback compares its captured value, so a
     * result from a superseded request or one arriving after removeNotify() is ignored.
     */
    private var loadGeneration = 0L
    private var loading = true
    /**
     * Holds the last rendered payload; loadOlder() reads its messages and hasMore flag and renders
     * a copy of it with merged messages.
     */
    private var response = JSONObject()
    private var loadingOlder = false
    private val older = outlinedButton("Предыдущие комментарии") { loadOlder() }.apply { isVisible = false }
    private var liveEvents: AutoCloseable? = null
    /**
     * Set when a live event arrives. The 180 ms single-shot timer is restarted on every event, so
     * a burst of events causes one reload. If a load is already running, the flag stays set and
     * the load's callback restarts the timer after it succeeds.
     */
    private var liveRefreshQueued = false
    private val liveRefresh = Timer(180) {
        if (!loading) {
            liveRefreshQueued = false
            load()
        }
    }.apply { isRepeats = false }
    private val send = primaryButton("Отправить") { sendComment() }.apply {
        name = "arkCommentSend"
        isEnabled = false
        preferredSize = Dimension(120, 46)
    }
    private val openChat = outlinedButton("Открыть чат") {
        if (discussionId.isNotBlank()) {
            if (onOpenChat != null) onOpenChat.invoke() else controller.openConversationLink(discussionId)
            afterOpenChat?.invoke()
        }
    }.apply {
        name = "arkCommentOpenChat"
        isEnabled = false
    }
    private val recoveryActions = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
        isOpaque = false
        isVisible = false
        // The configure callback gets load() as its continuation, so the thread reloads once
        // configuration finishes.
        if (onConfigure != null && configureLabel != null) add(outlinedButton(configureLabel) { onConfigure.invoke(this@ArkCommentThreadPanel) { load() } })
        add(outlinedButton("Повторить") { load() })
    }
    private var menuConversation: PalConversation? = null
    /**
     * The conversation is passed as a lambda, so the actions always see the one parsed by the most
     * recent render().
     */
    private val messageActions = ThreadMessageActions(this, controller, composer, { menuConversation }) { load() }
    /**
     * Attachments have no destination (null) until both ids are known, and they can reply only
     * after a successful load with canPost set.
     */
    private val attachments = ThreadAttachmentComposer(
        controller = controller,
        text = composer,
        actions = messageActions,
        destination = { if (discussionId.isNotBlank() && rootMessageId.isNotBlank()) discussionId to rootMessageId else null },
        canReply = { !loading && menuConversation?.canPost == true },
        onChanged = ::updateSend
    )
    private var storyComposerBar: JComponent? = null
    private var storyControlsVisible = false

    init {
        // Before the first load the draft is keyed by openPath alone; render() rebinds it with the
        // real discussion and root ids.
        composer.bindDestination(commentDraftKey("", "", openPath))
        composer.document.addDocumentListener(simpleDocumentListener(::updateSend))
        name = if (embedded) "inlineMediaCommentsPanel" else "arkCommentThreadPanel"
        isOpaque = embedded
        background = PalColors.SURFACE
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        alignmentX = Component.LEFT_ALIGNMENT
        border = if (embedded) BorderFactory.createCompoundBorder(lineBorder(PalColors.LINE, 18), BorderFactory.createEmptyBorder(16, 18, 18, 18)) else BorderFactory.createEmptyBorder(0, 0, 0, 0)
        threadHeader.add(boundLabel(17, PalColors.INK, true) { if (embedded || sourceContent != null) uiText("Комментарии") else sourceTitle })
        val header = JPanel(BorderLayout(12, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            add(threadHeader, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                isOpaque = false
                if (showOpenChat) add(openChat)
                onClose?.let { add(outlinedButton("Скрыть") { onClose() }.apply { name = "inlineMediaCommentsClose" }) }
            }, BorderLayout.EAST)
        }
        add(header); add(vGap(10)); add(status); add(messageActions.bar); add(vGap(7)); add(recoveryActions); add(vGap(10)); add(messageList)
        // Everything added so far moves into one scrollable column below the optional source content.
        val commentBody = ScrollableColumn().also { body ->
            if (!sourceBeside) sourceContent?.let { body.add(it); body.add(vGap(18)) }
            // Adding a child to body removes it from this panel, so always taking index 0 moves
            // every child over in order.
            while (componentCount > 0) body.add(getComponent(0))
        }
        // The layout changes only after the children have left, because BoxLayout is still
        // installed while they are moved.
        layout = BorderLayout(0, if (fillSourceViewport) 0 else 10)
        val commentView = if (embedded) commentBody else scrollPane(commentBody)
        if (fillSourceViewport && sourceContent != null && commentView is JScrollPane) {
            // The bar takes no room, yet stays on, so the wheel still scrolls down to the comments
            // (a bar that is never shown lets no wheel scroll).
            commentView.verticalScrollBar.preferredSize = Dimension(0, 0)
            // The source is given exactly the viewport height, so it fills the visible area and
            // the comments start just below it. The size is changed only when it differs, which
            // stops revalidate() from causing endless resize events.
            fun sizeSourceToViewport() {
                // Before the first layout the extent can be 0, and the minimum of 1 keeps the
                // source from collapsing.
                val height = commentView.viewport.extentSize.height.coerceAtLeast(1)
                if (sourceContent.preferredSize.height != height) {
                    sourceContent.preferredSize = Dimension(600, height)
                    sourceContent.minimumSize = Dimension(1, height)
                    sourceContent.maximumSize = Dimension(Int.MAX_VALUE, height)
                    commentBody.revalidate()
                }
            }
            commentView.viewport.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(event: ComponentEvent) = sizeSourceToViewport()
            })
            // Deferred so the first sizing runs after the viewport has received real bounds.
            SwingUtilities.invokeLater { sizeSourceToViewport() }
        }
        add(commentView, BorderLayout.CENTER)
        val composerFooter = threadComposerFooter(composer, messageActions, attachments, send, fillSourceViewport || colorEmojiButton).apply {
            border = BorderFactory.createEmptyBorder(if (fillSourceViewport) 0 else 4, 0, 0, 0)
        }
        val composerBar = aboveComposer?.let { suggestions ->
            JPanel(BorderLayout()).apply { isOpaque = false; add(suggestions, BorderLayout.NORTH); add(composerFooter, BorderLayout.CENTER) }
        } ?: composerFooter
        // In this mode the comment view leaves the BorderLayout center and is put back inside a
        // layered pane, with the composer on the palette layer above it.
        if (fillSourceViewport) {
            this.remove(commentView)
            storyComposerBar = composerBar
            composerBar.isVisible = storyControlsVisible
            // The spacer is appended after everything else in commentBody, so it reserves room
            // below the last comment.
            val spacerHeightForComposer = fun(height: Int): Component = vGap(height).also {
                it.name = "storyComposerSpacer"
                commentBody.add(it)
            }
            val composerSpacer = spacerHeightForComposer(composerBar.preferredSize.height)
            // The composer floats over the history; the spacer keeps the last comment reachable above it.
            add(object : JLayeredPane() {
                // Starting at -1 forces the first doLayout() to size the spacer and report the
                // height.
                private var lastComposerHeight = -1
                init {
                    add(commentView)
                    setLayer(commentView, DEFAULT_LAYER)
                    add(composerBar)
                    setLayer(composerBar, PALETTE_LAYER)
                }
                // The composer is pinned to the bottom edge. For example, with a pane 700 high and
                // a composer 90 high, the composer is placed at y=610 and the spacer becomes 90
                // high. The spacer is resized and the callback fired only when the composer height
                // changes.
                override fun doLayout() {
                    commentView.setBounds(0, 0, width, height)
                    val composerHeight = composerBar.preferredSize.height
                    composerBar.setBounds(0, height - composerHeight, width, composerHeight)
                    if (lastComposerHeight != composerHeight) {
                        lastComposerHeight = composerHeight
                        val insetSize = Dimension(1, composerHeight)
                        composerSpacer.minimumSize = insetSize
                        composerSpacer.preferredSize = insetSize
                        composerSpacer.maximumSize = insetSize
                        commentBody.revalidate()
                        onComposerHeightChanged?.invoke(composerHeight)
                    }
                }
            }, BorderLayout.CENTER)
        } else add(composerBar, BorderLayout.SOUTH)
        // In this mode the comment view and composer move out of this panel into the right-hand
        // pane of a split, and the source gets its own scroll pane on the left.
        if (sourceBeside && sourceContent != null) {
            remove(commentView)
            remove(composerBar)
            val commentPane = JPanel(BorderLayout(0, 10)).apply {
                isOpaque = false
                minimumSize = Dimension(310, 260)
                add(commentView, BorderLayout.CENTER)
                add(composerBar, BorderLayout.SOUTH)
            }
            val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane(sourceContent), commentPane).apply {
                isOpaque = false
                border = null
                resizeWeight = 0.68
                dividerSize = 10
                leftComponent.minimumSize = Dimension(380, 300)
            }
            split.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(event: ComponentEvent) {
                    // When the split is under 780 px wide, it switches to stacking top to bottom.
                    // The divider is reset on every resize, to 66 % side by side or 62 % stacked,
                    // so a position dragged by hand lasts only until the next resize.
                    val stacked = split.width < 780
                    val desired = if (stacked) JSplitPane.VERTICAL_SPLIT else JSplitPane.HORIZONTAL_SPLIT
                    if (split.orientation != desired) split.orientation = desired
                    split.setDividerLocation(if (desired == JSplitPane.HORIZONTAL_SPLIT) 0.66 else 0.62)
                }
            })
            add(split, BorderLayout.CENTER)
        }
    }
    /**
     * Does nothing while loading or when posting is not allowed, unlike requestComposerFocus(),
     * which always asks for focus.
     */
    internal fun focusComposer() { if (!loading && menuConversation?.canPost == true) composer.requestFocusInWindow() }

    fun setStoryControlsVisible(visible: Boolean) { storyControlsVisible = visible; storyComposerBar?.isVisible = visible; revalidate(); repaint() }
    /**
     * Returns 0 unless fillSourceViewport built the floating bar.
     */
    fun storyComposerHeight(): Int = storyComposerBar?.preferredSize?.height ?: 0
    /**
     * The point is converted from source's coordinates into the bar's coordinates. The result is
     * false when there is no floating bar or it is hidden.
     */
    fun storyComposerContains(source: Component, x: Int, y: Int): Boolean = storyComposerBar?.let { it.isVisible && it.contains(SwingUtilities.convertPoint(source, x, y, it)) } ?: false
    /**
     * Send needs a loaded thread with both ids, posting rights, no attachment operation in
     * progress, and either non-blank text or at least one file. Attach needs only a loaded thread
     * with posting rights and no operation in progress.
     */
    private fun updateSend() { send.isEnabled = !loading && discussionId.isNotBlank() && rootMessageId.isNotBlank() && menuConversation?.canPost == true && !attachments.busy && (composer.text.isNotBlank() || attachments.hasFiles); attachments.attach.isEnabled = !loading && menuConversation?.canPost == true && !attachments.busy; attachments.refreshAvailability() }

    fun load() {
        val generation = ++loadGeneration
        loading = true
        // Resetting this here is safe because the new generation makes any pending loadOlder()
        // callback return early.
        loadingOlder = false
        updateSend()
        status.text = "Обновляем обсуждение…"
        status.foreground = PalColors.BLUE
        openChat.isEnabled = false
        recoveryActions.isVisible = false
        val complete: (JSONObject?, String?) -> Unit = { data, error ->
            if (generation == loadGeneration && parent != null) {
                if (data == null) {
                    // On failure loading stays true, so send and attach stay disabled until a
                    // later load succeeds, and the retry and configure buttons are shown.
                    val message = error ?: "Обсуждение недоступно"
                    status.text = if (onConfigure != null && configureLabel != null) "$message. Настройте связанный чат и нажмите «Повторить»." else message
                    status.foreground = PalColors.DANGER
                    send.isEnabled = false
                    recoveryActions.isVisible = true
                    revalidate()
                    repaint()
                } else {
                    loading = false
                    render(data)
                }
                // The queued refresh is resumed only after a successful load.
                if (liveRefreshQueued && data != null) liveRefresh.restart()
            }
        }
        val customLoader = loadThread
        // A supplied loader replaces the default POST to openPath, which sends an empty JSON body.
        if (customLoader != null) customLoader(complete)
        else controller.arkObject(openPath, method = "POST", body = JSONObject(), onResult = complete)
    }

    fun requestComposerFocus() { composer.requestFocusInWindow() }
    /**
     * The height is at least 1, so the rectangle is not empty even before the header is laid out.
     */
    fun scrollToComments() = threadHeader.scrollRectToVisible(Rectangle(0, 0, 1, threadHeader.height.coerceAtLeast(1)))

    override fun addNotify() {
        super.addNotify()
        // The check prevents a second subscription when the panel is added again without a
        // removeNotify() in between.
        if (liveEvents == null) {
            // Only the listed event types whose conversationId equals the current discussionId
            // count. The callback moves to the event thread and queues the debounced reload only
            // while the panel is displayable.
            liveEvents = controller.observeArkEvents { event ->
                if (event.optString("conversationId") == discussionId &&
                    event.optString("type") in setOf(
                        "message.new", "message.updated", "message.deleted",
                        "thread.message.new", "thread.message.updated", "thread.message.deleted",
                        "thread.changed", "thread.viewer.changed", "conversation.changed"
                    )
                ) SwingUtilities.invokeLater {
                    if (isDisplayable) {
                        liveRefreshQueued = true
                        liveRefresh.restart()
                    }
                }
            }
        }
    }

    override fun removeNotify() {
        // Bumping the generation makes callbacks from loads and pages still in flight ignore their
        // results once the panel is removed.
        loadGeneration += 1
        liveEvents?.close()
        liveEvents = null
        liveRefresh.stop()
        liveRefreshQueued = false
        super.removeNotify()
    }

    private fun loadOlder() {
        // Paging is skipped during any load, while a page is pending, or when the last response
        // reported no more messages.
        if (loading || loadingOlder || !response.optBoolean("hasMore")) return
        val messages = response.optJSONArray("messages") ?: return
        // The cursor is the smallest positive sequence currently held; for example, sequences 120,
        // 121 and 135 give before=120.
        val before = (0 until messages.length()).mapNotNull { messages.optJSONObject(it)?.optLong("sequence") }.filter { it > 0L }.minOrNull() ?: return
        val generation = loadGeneration
        loadingOlder = true
        older.isEnabled = false
        controller.arkObject("/api/v1/conversations/${encode(discussionId)}/messages?threadPostId=${encode(rootMessageId)}&before=$before&limit=100", onResult = { data, error ->
            if (parent == null || generation != loadGeneration) return@arkObject
            loadingOlder = false
            older.isEnabled = true
            if (data == null) status.text = error ?: "Не удалось загрузить комментарии"
            else {
                val byId = linkedMapOf<String, JSONObject>()
                val incoming = data.optJSONArray("messages") ?: JSONArray()
                // The new page is added first and the current messages second, so for a duplicate
                // id the copy already shown replaces the fetched one. The values are then sorted
                // by sequence.
                for (array in listOf(incoming, messages)) for (index in 0 until array.length()) array.optJSONObject(index)?.let { byId[it.optString("id")] = it }
                // The response is copied through its JSON text so the stored object is not
                // changed, and hasMore now comes from the fetched page.
                render(JSONObject(response.toString())
                    .put("messages", JSONArray(byId.values.sortedBy { it.optLong("sequence") }))
                    .put("hasMore", data.optBoolean("hasMore")))
            }
        })
    }

    private fun render(data: JSONObject) {
        response = data
        loadingOlder = false
        older.isVisible = data.optBoolean("hasMore")
        older.isEnabled = true
        val conversation = data.optJSONObject("discussion") ?: JSONObject()
        val root = data.optJSONObject("rootMessage") ?: JSONObject()
        val messages = orderedThreadMessageValues(data.optJSONArray("messages") ?: JSONArray())
        discussionId = conversation.optString("id")
        val summary = root.optJSONObject("threadSummary")
        // Posting needs the conversation's canPost flag and, when the root carries a thread
        // summary, also status "open" and canReply. If the conversation cannot be parsed,
        // menuConversation becomes null, which disables sending.
        menuConversation = conversation.runCatching(::parseConversation).getOrNull()?.let { parsed ->
            if (summary != null) parsed.copy(canPost = parsed.canPost && summary.optString("status") == "open" && summary.optBoolean("canReply")) else parsed
        }
        // Messages that fail to parse are left out of the action targets and the rows, without
        // stopping the rest.
        val parsedMessages = (0 until messages.length()).mapNotNull { messages.optJSONObject(it)?.runCatching(::parseMessage)?.getOrNull() }
        messageActions.update(parsedMessages)
        rootMessageId = root.optString("id")
        onThreadLoaded?.invoke(data)
        // Rebinding with the loaded ids keeps a separate draft for each thread.
        composer.bindDestination(commentDraftKey(discussionId, rootMessageId, openPath, data))
        threadHeader.removeAll()
        threadHeader.add(boundLabel(17, PalColors.INK, true) {
            if (embedded || sourceContent != null) uiText("Комментарии") else data.optString("sourceTitle", sourceTitle)
        })
        val sourceText = root.optString("text")
        // The root message text appears as a subtitle only in the standalone, non-embedded view
        // without source content.
        if (!embedded && sourceContent == null && sourceText.isNotBlank()) {
            threadHeader.add(vGap(4))
            threadHeader.add(rawWrapText(sourceText, 12, PalColors.MUTED, 2).apply { maximumSize = Dimension(650, 48) })
        }
        val components = buildList {
            // The paging button is placed at the top of the list, above the oldest loaded comment.
            if (older.isVisible) add(older)
            if (messages.length() == 0) {
                add(compactEmptyComments())
            } else for (index in 0 until messages.length()) {
                val message = messages.optJSONObject(index) ?: continue
                val parsed = message.runCatching(::parseMessage).getOrNull() ?: continue
                add(messageActions.row(parsed) { threadContentRow(controller, parseMessage(message)) })
                // A gap goes between rows, but none after the last one.
                if (index < messages.length() - 1) add(vGap(8))
            }
        }
        reconcileMessageComponents(messageList, components)
        // The count uses the raw array length, so it includes messages that could not be parsed.
        status.text = "Комментариев: ${messages.length()}"
        status.foreground = PalColors.GREEN
        updateSend()
        openChat.isEnabled = discussionId.isNotBlank()
        recoveryActions.isVisible = false
        onCommentCountChanged?.invoke(messages.length())
        threadHeader.revalidate()
        threadHeader.repaint()
        messageList.revalidate()
        messageList.repaint()
        revalidate()
        repaint()
    }

    private fun compactEmptyComments() = compactThreadEmpty(
        "Комментариев пока нет",
        if (sourceContent != null) "Обсудите публикацию" else "Начните обсуждение прямо под этим медиа"
    )

    private fun sendComment() {
        // The status changes only when attachments.send reports that a send began; the completion
        // callback clears the action state and recomputes the buttons.
        if (attachments.send { messageActions.sent(); updateSend() }) {
            status.text = "Отправляем комментарий…"
            status.foreground = PalColors.BLUE
        }
    }

}
