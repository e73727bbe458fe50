/*
 * Shows the discussion under one message of a conversation as a Swing page: the root message
 * first, then its thread replies (or, for some posts, the post's existing comments), a reply
 * composer and a menu for notifications, topic settings and closing the thread. The constructor
 * only builds the layout, and `open()` must be called to load anything. `load` asks the controller
 * which kind of discussion applies, then `fetchReplyPage` pages replies into `response`, and
 * `renderHistory` rebuilds the rows while keeping the scroll position. Most asynchronous callbacks
 * carry a copy of `generation` and are dropped once a newer load, change or page close has
 * incremented it. Top-level helpers open the page and build its rows.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.util.LinkedHashMap
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.SwingUtilities
import javax.swing.Timer
import org.json.JSONArray
import org.json.JSONObject
import drabenor.windows.data.MessageDiscussion
import drabenor.windows.data.conversationTopics
import drabenor.windows.data.parseMessage
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalThreadNotificationMode
import drabenor.windows.model.findTopicSettings
import drabenor.windows.model.palSlowModeCountdownLabel
import drabenor.windows.state.DesktopController
import javax.swing.BoxLayout
import javax.swing.JLabel
import drabenor.windows.data.toJson
import drabenor.windows.model.isPreviewableMedia
import drabenor.windows.model.userFacingAttachmentName

/**
 * `root` is reassigned when the server returns a fresher copy of the same message, and
 * `focusMessageId` is cleared once its row has been scrolled to and highlighted.
 */
internal class MessageThreadPage(
    private val page: WorkspaceReaderPage,
    private val controller: DesktopController,
    private val conversation: PalConversation,
    private var root: PalMessage,
    private var focusMessageId: String?
) {
    /**
     * Built once from the initial root id; this stays correct because `root` is only replaced by a
     * copy with the same id.
     */
    private val threadPath =
        "/api/v1/conversations/${encode(conversation.id)}/messages/${encode(root.id)}/thread"
    private val history = ScrollableColumn().apply {
        name = "messageThreadHistory"
        border = BorderFactory.createEmptyBorder(16, 24, 16, 24)
    }
    /**
     * The label is re-parented into a new status row on every render, and its text is overwritten
     * by progress messages, errors and the reply count.
     */
    private val status = label("Открываем обсуждение…", 11, PalColors.MUTED)
    private val slowHint = label("", 11, PalColors.MUTED).apply { isVisible = false }
    /**
     * While slow mode is active, `updateSend` starts this timer and each 250 ms tick refreshes the
     * countdown; `updateSend` stops it once the wait reaches zero.
     */
    private val slowTimer = Timer(250) { updateSend() }
    private val composer = ThreadDraftEditor(controller)
    private var loading = true
    private var ready = false
    /**
     * Each `load`, `change` and page close increments this; a callback whose captured token
     * differs from it returns without touching the page.
     */
    private var generation = 0L

    private var canReply = false
    private var canManage = false
    private var threadStatus = "open"
    /**
     * True once a thread is known to exist, either from the root's summary or after the server
     * returned a thread, and passed to `messageDiscussion` on each load.
     */
    private var opened = root.threadSummary != null
    // Roots of product, blog, media and story posts keep their replies as existing comments.
    private var existingComments = !opened && root.threadPostId == null &&
        root.threadContext?.let { context ->
            context.postId == root.id &&
                context.channelId == conversation.id &&
                context.sourceKind in setOf("product", "blog", "media", "story")
        } == true
    /**
     * Holds the merged replies: "messages" sorted by sequence plus "hasMore". It starts empty, so
     * the first render shows only the root and the status row.
     */
    private var response = JSONObject()
    /**
     * The supplied conversation reports `canPost` only while the thread both allows replies and
     * has loaded, and `load` is passed in as the reload callback.
     */
    private val actions = ThreadMessageActions(page.component, controller, composer, { currentConversation().let { it.copy(canPost = it.canPost && canReply && ready) } }, ::load)
    /**
     * Attachments may be added only while the thread is ready, replyable and not loading;
     * `updateSend` is called back when the attachment state changes.
     */
    private val attachments = ThreadAttachmentComposer(controller, composer, actions, { conversation.id to root.id }, { ready && canReply && !loading }, ::updateSend)

    /**
     * Prefers the controller's current copy of the conversation, for example for fresh `canPost`
     * or slow-mode data, and falls back to the constructor snapshot.
     */
    private fun currentConversation(): PalConversation =
        controller.conversations.firstOrNull { it.id == conversation.id } ?: conversation

    private val send = primaryButton("Отправить") {
        // Only when `attachments.send` returns true does the status show that a reply is being
        // sent; its completion callback notifies the actions and re-evaluates the button.
        if (attachments.send { actions.sent(); updateSend() }) {
            status.text = "Отправляем ответ…"
            status.foreground = PalColors.BLUE
        }
    }.apply {
        isEnabled = false
        preferredSize = Dimension(120, 42)
    }
    private val more = flatButton(
        icon = LineIcon(Glyph.MORE, PalColors.MUTED, 22)
    ) { }.apply {
        name = "messageThreadMenu"
        toolTipText = "Меню ветки"
        accessibleContext.accessibleName = "Меню ветки"
        preferredSize = Dimension(38, 38)
        isEnabled = false
        addActionListener {
            // The popup is built on each click so that its entries reflect the current mode,
            // status and permissions.
            showPopupMenu(this, 0, height, menuActions())
        }
    }

    private var loadingOlder = false
    private val retry = outlinedButton("Повторить") { load() }.apply { isVisible = false }
    private val older = outlinedButton("Ранние сообщения") { loadOlder() }.apply { isVisible = false }

    /**
     * The root row is rendered immediately, before any network request, so the page is never blank
     * while the thread loads.
     */
    init {
        page.subtitle(conversation.title)
        page.headerActions.add(more)
        composer.document.addDocumentListener(simpleDocumentListener { updateSend() })
        page.content.add(scrollPane(history), BorderLayout.CENTER)
        page.content.add(
            threadComposerFooter(composer, actions, attachments, send).also { it.add(slowHint, BorderLayout.SOUTH) },
            BorderLayout.SOUTH,
        )
        renderHistory()
    }

    /**
     * Loads after the page is shown, then wires three refresh sources: controller updates, server
     * events and a 30-second poll. All of them are released in `onClose`.
     */
    fun open() {
        page.openAfterShown { load() }
        // Starts at -1 so the first controller update always refreshes the media in the rows.
        var mediaRevision = -1L
        val subscription = controller.addListener {
            if (!page.isOpen) return@addListener
            updateSend()
            if (mediaRevision != it.mediaRevision) {
                mediaRevision = it.mediaRevision
                refreshMedia(history)
            }
        }
        // Debounces bursts of server events: every event restarts the timer, so it fires once 250
        // ms after the last one. If a load is still running, it restarts itself instead of
        // starting an overlapping load.
        val refreshSoon = Timer(250) { timer ->
            if (!page.isOpen) return@Timer
            if (!loading && !loadingOlder) load() else (timer.source as Timer).restart()
        }.apply { isRepeats = false }
        val events = controller.observeArkEvents {
            // Deleting the root, or the topic the thread belongs to, closes the page, since
            // nothing is left to discuss.
            if (page.isOpen && it.optString("type") == "message.deleted" &&
                it.optString("conversationId") == conversation.id &&
                it.optString("messageId") in listOfNotNull(root.id, root.threadSummary?.parentTopicId)
            ) {
                page.dispose()
                return@observeArkEvents
            }
            if (!page.isOpen || it.optString("conversationId") != conversation.id) return@observeArkEvents
            when (it.optString("type")) {
                "message.new", "message.updated", "message.deleted", "conversation.changed",
                "thread.changed", "thread.message.new", "thread.message.updated",
                "thread.message.deleted", "thread.viewer.changed", "topics.changed" ->
                    refreshSoon.restart()
            }
        }
        // Periodic poll; a tick that arrives during a load is skipped rather than queued.
        val refresh = Timer(30_000) {
            if (page.isOpen && !loading && !loadingOlder) load()
        }.apply { start() }
        page.onClose {
            // Invalidates in-flight callbacks so that responses arriving after close are ignored.
            generation++
            subscription.close()
            events.close()
            refreshSoon.stop()
            refresh.stop()
            slowTimer.stop()
        }
    }

    /**
     * Send needs every gate open, no slow-mode wait and some text or files. For example, when the
     * thread is ready and replyable, `wait` is 0 and the composer is blank with no files, Send
     * stays disabled while Attach stays enabled. With `wait` = 5, both the hint and the countdown
     * timer appear.
     */
    private fun updateSend() {
        val enabled = ready && canReply && currentConversation().canPost && !loading && !attachments.busy
        val wait = controller.slowModeRemaining(currentConversation())
        send.isEnabled = enabled && wait == 0 && (composer.text.isNotBlank() || attachments.hasFiles)
        slowHint.text = if (wait > 0) "Следующее сообщение через ${palSlowModeCountdownLabel(wait)}" else ""
        slowHint.isVisible = wait > 0
        if (wait > 0 && page.isOpen) slowTimer.start() else slowTimer.stop()
        attachments.attach.isEnabled = enabled
        attachments.refreshAvailability()
    }

    /**
     * The menu button is hidden entirely for existing comments, and it is enabled only after a
     * successful load that is not still running. Entering or leaving a loading state always hides
     * Retry.
     */
    private fun setLoading(value: Boolean, message: String? = null) {
        loading = value
        more.isVisible = !existingComments
        more.isEnabled = !value && ready && !existingComments
        updateSend()
        message?.let {
            status.text = it
            status.foreground = PalColors.MUTED
        }
        retry.isVisible = false
    }

    /**
     * Marks the thread not ready, which disables the composer and menu, and shows the error in red
     * next to Retry.
     */
    private fun failure(message: String) {
        ready = false
        setLoading(false)
        status.text = message
        status.foreground = PalColors.DANGER
        retry.isVisible = true
        history.revalidate()
        history.repaint()
    }

    /**
     * Each load takes a new token, so an older load's or change's callbacks are discarded.
     */
    private fun load() {
        if (!page.isOpen) return
        generation++
        val token = generation
        loadingOlder = false
        setLoading(true, "Загружаем ответы…")

        // Once the discussion is known to be existing comments, the discussion lookup is skipped
        // on later loads.
        if (existingComments) {
            loadExistingComments(token)
            return
        }

        controller.messageDiscussion(conversation.id, root.id, opened) { discussion, discussionError ->
            if (!page.isOpen || token != generation) return@messageDiscussion
            if (discussion == null) {
                failure(discussionError ?: "Обсуждение недоступно")
                return@messageDiscussion
            }
            when (discussion) {
                is MessageDiscussion.ExistingComments -> {
                    existingComments = true
                    loadExistingComments(token)
                }
                is MessageDiscussion.Thread -> {
                    val value = discussion.payload
                    opened = true
                    val thread = value.optJSONObject("thread") ?: JSONObject()
                    // The root is replaced only if the payload parses and matches this root and
                    // conversation, and `mine` is recomputed against the signed-in user.
                    value.optJSONObject("rootMessage")
                        ?.runCatching { parseMessage(this) }
                        ?.getOrNull()
                        ?.takeIf { it.id == root.id && it.conversationId == conversation.id }
                        ?.let { root = it.copy(mine = it.sender.id == controller.session?.user?.id) }
                    threadStatus = thread.optString("status", "open")
                    canManage = thread.optBoolean("canManage")
                    // If the server omits `canReply`, replying is allowed exactly when the status
                    // is "open".
                    canReply = thread.optBoolean("canReply", threadStatus == "open")
                    notificationMode = thread.optString("notificationMode", "mentions")

                    loadReplies(token)

                    // Marks the thread read only when it reports unread replies, then refreshes
                    // the controller so unread counts elsewhere update.
                    if (thread.optInt("unreadCount") > 0) {
                        controller.arkObject("$threadPath/read", "POST", JSONObject()) { result, _ ->
                            if (page.isOpen && token == generation && result != null) controller.refresh()
                        }
                    }
                }
            }
        }
    }

    /**
     * Existing comments cannot be managed, and whether the user can reply follows the
     * conversation's own posting permission.
     */
    private fun loadExistingComments(token: Long) {
        canManage = false
        canReply = conversation.canPost
        threadStatus = "open"
        setLoading(true, "Загружаем комментарии…")
        loadReplies(token)
    }

    private fun loadReplies(token: Long) {
        // Binds the composer's draft to this conversation and root before replies arrive.
        composer.bindDestination(commentDraftKey(conversation.id, root.id))
        val shown = response.optJSONArray("messages") ?: JSONArray()
        // Passes the oldest sequence already shown so a refresh keeps paging back until it again
        // covers everything the user had loaded.
        fetchReplyPage(token, LinkedHashMap(), threadOldestSequence(shown), mutableSetOf(), null)
    }

    /**
     * Walks backwards through pages of 100. For example, with shown oldest 40: the first page has
     * oldest 150 > 40 and `hasMore`, so it fetches before 150; the next page has oldest 50 > 40,
     * so it fetches before 50; the next page's oldest is below 40, so paging stops.
     */
    private fun fetchReplyPage(
        token: Long,
        collected: LinkedHashMap<String, JSONObject>,
        previousOldest: Long?,
        requested: MutableSet<Long>,
        before: Long?
    ) {
        // The first request has no cursor and returns the newest page.
        val cursor = before?.let { "&before=$it" }.orEmpty()
        controller.arkObject(
            "/api/v1/conversations/${encode(conversation.id)}/messages?threadPostId=${encode(root.id)}&limit=100$cursor"
        ) { messages, error ->
            if (!page.isOpen || token != generation) return@arkObject
            if (messages == null) {
                failure(error ?: "Не удалось загрузить ответы")
                return@arkObject
            }
            val array = messages.optJSONArray("messages") ?: JSONArray()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Keying by id drops duplicates where pages overlap; a later page overwrites an
                // entry with the same id.
                collected[item.getString("id")] = item
            }
            val oldest = threadOldestSequence(array)
            // A focused child must be retrieved even if it is older than the
            // initially visible window; otherwise direct links would merely show
            // the latest page and never reach their source reply.
            val focus = focusMessageId
            val needsFocus = focus != null && focus != root.id && !collected.containsKey(focus)
            if (messages.optBoolean("hasMore") && (
                    (previousOldest != null && oldest != null && oldest > previousOldest) || needsFocus
                )
            ) {
                // Fails rather than loop forever if a page has no positive sequence or returns an
                // oldest sequence that was already requested.
                if (oldest == null || !requested.add(oldest)) {
                    failure("Список изменился. Обновите обсуждение")
                    return@arkObject
                }
                fetchReplyPage(token, collected, previousOldest, requested, oldest)
                return@arkObject
            }

            // Pages arrive newest-first, so the collected values are re-sorted by sequence into
            // chronological order.
            val final = collected.values
                .sortedBy { it.optLong("sequence") }
                .fold(JSONArray()) { json, item -> json.put(item) }
            // The merged list is stored in the last page's object, so "hasMore" describes the
            // oldest page fetched.
            response = messages.put("messages", final)
            ready = true
            setLoading(false)
            renderHistory()
        }
    }

    /**
     * Ignored during any load, before the first successful load, or when the server reported
     * nothing older.
     */
    private fun loadOlder() {
        if (!page.isOpen || !ready || loading || loadingOlder || !response.optBoolean("hasMore")) return
        val shown = response.optJSONArray("messages") ?: return
        // Same rule as `threadOldestSequence`: entries without a positive sequence are skipped.
        val before = (0 until shown.length())
            .mapNotNull { shown.optJSONObject(it)?.optLong("sequence") }
            .filter { it > 0L }
            .minOrNull() ?: return

        // Reuses the current token without incrementing it; a full reload invalidates this
        // request, and `load` also resets `loadingOlder`.
        val token = generation
        loadingOlder = true
        older.isEnabled = false
        controller.arkObject(
            "/api/v1/conversations/${encode(conversation.id)}/messages?threadPostId=${encode(root.id)}&before=$before&limit=50"
        ) { loaded, error ->
            if (!page.isOpen || token != generation) return@arkObject
            loadingOlder = false
            older.isEnabled = true
            if (loaded == null) {
                status.text = error ?: "Не удалось загрузить историю"
                return@arkObject
            }
            val current = response.optJSONArray("messages") ?: JSONArray()
            val received = loaded.optJSONArray("messages") ?: JSONArray()
            val merged = LinkedHashMap<String, JSONObject>()
            // The older page is inserted first, so the already shown copies overwrite any
            // duplicates; order is fixed by the sort that follows.
            listOf(received, current).forEach { array ->
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    merged[item.getString("id")] = item
                }
            }
            val json = merged.values
                .sortedBy { it.optLong("sequence") }
                .fold(JSONArray()) { array, item -> array.put(item) }
            // "hasMore" now comes from the older page, which hides the button once the start of
            // the thread is reached.
            response.put("messages", json)
                .put("hasMore", loaded.optBoolean("hasMore"))
            renderHistory()
        }
    }

    /**
     * Rebuilds the row list from `response`. Unparseable entries are skipped, and the root is
     * excluded from replies because it is always rendered first as the original.
     */
    private fun renderHistory() {
        val items = orderedThreadMessageValues(response.optJSONArray("messages") ?: JSONArray())
        val replies = (0 until items.length())
            .mapNotNull { items.optJSONObject(it)?.runCatching { parseMessage(this) }?.getOrNull() }
            .filterNot { it.id == root.id }
        // Only a successfully loaded thread is handed to the controller's message cache.
        if (ready) controller.rememberThreadMessages(conversation.id, listOf(root) + replies)
        actions.update(listOf(root) + replies)
        val scroll = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, history) as? JScrollPane
        val previousPosition = scroll?.viewport?.viewPosition
        // Scroll anchor: the first message row whose bottom lies below the viewport top, with its
        // offset. For example, with the view at y 300 and a row at y 260 of height 80 (bottom
        // 340), the distance is 40; if that row moves to y 500, the view is restored to 540.
        val anchor = history.components
            .filterIsInstance<JComponent>()
            .firstOrNull { component ->
                component.getClientProperty("threadMessageId") != null &&
                    component.y + component.height > (previousPosition?.y ?: 0)
            }
            ?.let {
                it.getClientProperty("threadMessageId") to ((previousPosition?.y ?: 0) - it.y)
            }
        // Rows in display order; message rows are also keyed by id for scroll restoration.
        val desired = mutableListOf<Component>()
        val desiredRows = LinkedHashMap<String, JComponent>()
        fun add(message: PalMessage, root: Boolean = false) {
            // The factory tags each row with its message id so the scroll anchor can find it on
            // the next render; only the root row gets attachment previews.
            val row = actions.row(message, root) {
                threadContentRow(controller, message, root).also {
                    it.putClientProperty("threadMessageId", message.id)
                    if (root) it.name = "messageThreadOriginal"
                }
            }
            desiredRows[message.id] = row
            desired += row
            desired += vGap(10)
        }
        add(root, true)
        // Status and Retry are added to a fresh panel on each render, which removes them from the
        // previous one.
        val statusRow = JPanel(BorderLayout(8, 0)).apply {
            isOpaque = false
            alignmentX = Component.LEFT_ALIGNMENT
            maximumSize = Dimension(Int.MAX_VALUE, 40)
            add(status, BorderLayout.CENTER)
            add(retry, BorderLayout.EAST)
        }
        desired += statusRow
        desired += vGap(8)
        // Before the first successful load, or after a failure, only the root and the status row
        // are shown.
        if (ready) {
            older.isVisible = response.optBoolean("hasMore")
            older.isEnabled = !loadingOlder
            if (older.isVisible) {
                desired += older
                desired += vGap(8)
            }
            status.text = (if (existingComments) "Комментариев: " else "Ответов: ") +
                replies.size + if (threadStatus == "closed") " · обсуждение закрыто" else ""
            status.foreground = PalColors.MUTED
            if (replies.isEmpty()) {
                desired += if (existingComments) {
                    compactThreadEmpty("Комментариев пока нет", "Начните обсуждение материала")
                } else {
                    compactThreadEmpty("Ответов пока нет", "Начните обсуждение сообщения")
                }
            } else replies.forEach(::add)
        }
        reconcileMessageComponents(history, desired)
        history.revalidate()
        history.repaint()
        // Deferred to a later event so that the scroll and focus adjustments see the rebuilt rows.
        SwingUtilities.invokeLater {
            if (!page.isOpen) return@invokeLater
            // Keep the first visible message at the same offset, falling back to the old position.
            anchor?.let { (id, distance) ->
                desiredRows[id]?.let {
                    scroll?.viewport?.viewPosition = Point(0, (it.y + distance).coerceAtLeast(0))
                }
            } ?: previousPosition?.let { scroll?.viewport?.viewPosition = it }
            // If the focused reply is not among the rows yet, `focusMessageId` stays set and a
            // later render retries. Once found, the id is cleared so it is highlighted only once.
            focusMessageId
                ?.let(desiredRows::get)
                ?.let { target ->
                    focusMessageId = null
                    target.scrollRectToVisible(Rectangle(target.size))
                    val original = target.border
                    target.border = BorderFactory.createCompoundBorder(
                        lineBorder(PalColors.BLUE, 15, 2),
                        BorderFactory.createEmptyBorder(9, 11, 9, 11)
                    )
                    // Restores the row's own border after 1.7 s; the highlight is temporary.
                    Timer(1_700) {
                        target.border = original
                        target.repaint()
                    }.apply {
                        isRepeats = false
                        start()
                    }
                }
        }
    }

    /**
     * Refreshed from the server on every thread load and used to disable the menu entry for the
     * mode already in effect.
     */
    private var notificationMode = "mentions"

    /**
     * Gives one entry per notification mode, with the current one disabled. Topic settings appear
     * only for managers when the root has a topic title. The last entry toggles between open and
     * closed.
     */
    private fun menuActions(): List<PopupAction> = buildList {
        PalThreadNotificationMode.entries.forEach { mode ->
            add(PopupAction(mode.label, Glyph.NOTIFICATIONS, enabled = ready && !loading && mode.wire != notificationMode) {
            change("$threadPath/subscription", JSONObject().put("notificationMode", mode.wire))
        })
        }
        root.threadSummary?.topicTitle?.takeIf { canManage }?.let { targetTitle ->
            add(PopupAction("Настройки темы", Glyph.SETTINGS, enabled = ready && !loading) {
                // Finds the topic's settings by paging the conversation's topics and opens the
                // editor with `load` as its callback. This callback checks only that the page is
                // open, not the generation.
                controller.communityRequest({ topic, topicError ->
                    if (!page.isOpen) return@communityRequest
                    if (topic == null) controller.showNotice(topicError ?: "Тема недоступна")
                    else showTopicEditor(page.component, controller, currentConversation(), topic) { load() }
                }) { api, token -> findTopicSettings(root.id, targetTitle) { query, cursor -> api.conversationTopics(token, conversation.id, query, cursor) } }
            })
        }
        if (canManage) {
            add(
                PopupAction(
                    if (threadStatus == "closed") "Открыть ветку" else "Закрыть ветку",
                    Glyph.LOCK,
                    enabled = ready && !loading,
                ) {
                    change(
                        threadPath,
                        JSONObject().put("status", if (threadStatus == "closed") "open" else "closed"),
                    )
                }
            )
        }
    }

    /**
     * Sends a PATCH and then reloads the whole thread. On failure, the thread keeps its previous
     * state and shows the error in red. Incrementing the generation first discards any load still
     * in flight.
     */
    private fun change(path: String, payload: JSONObject) {
        if (!page.isOpen || loading || !ready || existingComments) return
        generation++
        val token = generation
        setLoading(true)
        controller.arkObject(path, "PATCH", payload) { result, error ->
            if (!page.isOpen || token != generation) return@arkObject
            if (result == null) {
                setLoading(false)
                status.text = error ?: "Не удалось изменить настройки"
                status.foreground = PalColors.DANGER
            } else load()
        }
    }

}

/**
 * Walks the component tree depth-first and asks every media-capable component to refresh.
 */
internal fun refreshMedia(component: Component) {
    (component as? MediaRefreshable)?.refreshMedia()
    (component as? Container)?.components?.forEach(::refreshMedia)
}

/** Opens a message discussion: its source view if available, otherwise the workspace reader. */
internal fun showMessageThread(
    parent: Component,
    controller: DesktopController,
    conversation: PalConversation,
    rootMessage: PalMessage,
    focusMessageId: String? = null,
) {
    // When the message has a discussion source that can be opened, it wins and no thread page is
    // created.
    val source = rootMessage.threadContext
    if (source != null && openDiscussionSource(parent, controller, source)) return
    // Nothing is opened if no workspace reader page can be obtained.
    val page = workspaceReader(parent, controller, "Обсуждение") ?: return
    MessageThreadPage(page, controller, conversation, rootMessage, focusMessageId).open()
}
/** Smallest positive sequence number among the messages, or null. */
internal fun threadOldestSequence(messages: JSONArray): Long? =
    (0 until messages.length()).mapNotNull { index ->
        messages.optJSONObject(index)?.optLong("sequence")
    }.filter { it > 0L }.minOrNull()
/** Message row with author avatar, body and timestamp. */
internal fun threadContentRow(
    controller: DesktopController,
    message: PalMessage,
    previewAttachments: Boolean = false,
): JPanel = ThreadMessageRow(controller, message).apply {
    // The author avatar is on the left, the body in the centre and the timestamp on the right.
    add(ThreadAuthorAvatar(controller, message.sender), BorderLayout.WEST)
    val body = JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(rawLabel(message.sender.displayName, 12, PalColors.INK, bold = true))
        // A source preview is shown only when the discussion context points at this very message
        // as its post.
        val source = message.threadContext?.takeIf {
            it.hasSourcePreview() && it.postId == message.id
        }
        if (source != null) {
            add(DiscussionSourcePreview(source, controller) {
                openDiscussionSource(this@apply, controller, source)
            })
        }
        // The text is suppressed when a source preview is shown, so the post is not displayed
        // twice.
        if (message.text.isNotBlank() && source == null) {
            add(vGap(3)); add(threadMessageText(controller, message.toJson(), message.text))
        }
        // Attachments may be exported only for the user's own messages or when the sender allows
        // copying content.
        val exportAllowed = message.mine || message.sender.allowContentCopy
        message.attachments.forEach { attachment ->
            add(vGap(5))
            // Inline previews are used only when requested (for the root row), when the file is
            // available and when it is previewable media; other attachments become buttons that
            // open a preview.
            if (previewAttachments && attachment.available && isPreviewableMedia(attachment)) {
                add(
                    MediaAttachmentPreview(
                        controller,
                        attachment,
                        520,
                        290,
                        allowExport = exportAllowed,
                    ),
                )
            } else {
                add(outlinedButton(userFacingAttachmentName(attachment)) { openAttachmentPreview(
                    this@apply, controller, attachment, exportAllowed, true) }.apply {
                        maximumSize = Dimension(520, 36)
                        // An unavailable attachment still gets a button, but it is disabled.
                        isEnabled = attachment.available
                    })
            }
        }
    }
    add(body, BorderLayout.CENTER)
    add(label(formatServerTime(message.createdAt), 9, PalColors.MUTED), BorderLayout.EAST)
}
/**
 * Fixed 82-pixel-high card that stretches to the full width, shown when a loaded thread has no
 * replies.
 */
internal fun compactThreadEmpty(title: String, hint: String): JPanel = JPanel(BorderLayout(12, 0)).apply {
    isOpaque = false
    alignmentX = Component.LEFT_ALIGNMENT
    preferredSize = Dimension(650, 82)
    maximumSize = Dimension(Int.MAX_VALUE, 82)
    border = BorderFactory.createCompoundBorder(
        lineBorder(PalColors.LINE, 15),
        BorderFactory.createEmptyBorder(12, 14, 12, 14),
    )
    add(JLabel(LineIcon(Glyph.CHAT, PalColors.BLUE, 28)), BorderLayout.WEST)
    add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(label(title, 14, PalColors.INK, bold = true))
        add(vGap(4))
        add(label(hint, 12, PalColors.MUTED))
    }, BorderLayout.CENTER)
}
