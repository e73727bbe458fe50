/*
 * Shows a conversation's topic list with a header, a toolbar and an optional general-topic row
 * above a paged list. Each page fetched by the paged panel is stored, enables or disables topic
 * creation, redraws the general row and is passed to onLoaded before its topics go back to the
 * list. A 30-second timer and matching live events both refresh the list; events go through a 250
 * ms one-shot timer so that bursts cause one refresh. Every callback first checks current() and
 * disposed, so work that finishes late does nothing once the panel is hidden or closed.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.Timer

import org.json.JSONObject

import drabenor.windows.data.MessageDiscussion
import drabenor.windows.data.conversationTopics
import drabenor.windows.data.messageDiscussion
import drabenor.windows.data.parseMessage
import drabenor.windows.localization.uiText
import drabenor.windows.model.CommunityPage
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalConversationTopic
import drabenor.windows.model.PalConversationTopicPage
import drabenor.windows.model.PalGeneralTopic
import drabenor.windows.model.PalThreadNotificationMode
import drabenor.windows.model.canReviewConversationJoinRequests
import drabenor.windows.model.generalTopicListSummary
import drabenor.windows.model.generalTopicVisible
import drabenor.windows.model.topicListEventMatches
import drabenor.windows.state.DesktopController

internal class ConversationTopicsPanel(
    private val controller: DesktopController,
    private var conversation: PalConversation,
    private val current: () -> Boolean,
    private val onLoaded: (PalConversationTopicPage) -> Unit,
    private val onGeneral: () -> Unit
) : JPanel(BorderLayout()), AutoCloseable {
    /**
     * The last page loaded, null until the first response arrives; while it is null, neither the
     * general row nor the reveal button is shown.
     */
    private var page: PalConversationTopicPage? = null
    private var disposed = false
    /**
     * Set by the reveal button and never cleared, so a hidden general topic stays shown for the
     * rest of this panel's life.
     */
    private var revealed = false
    private val create = outlinedButton("Создать тему") { showTopicEditor(this, controller, conversation, null) { reload() } }
    private val general = JPanel(BorderLayout()).apply { isOpaque = false }
    private val reveal = outlinedButton("Показать общую тему") {
        revealed = true
        renderGeneral()
    }
    private val requests = outlinedButton("Заявки на вступление") {
        showCommunityMembers(this, controller, conversation, "requests")
    }
    private val header = JPanel(BorderLayout(10, 0)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 20, 6, 20)
    }
    /**
     * Responses are dropped when the panel is no longer current, is disposed, or valid() reports
     * the request as stale; in that case the paged panel's callback is never called.
     */
    private val panel = CommunityPagedPanel(PalConversationTopic::id, { query, cursor, valid, callback ->
        controller.communityRequest(callback = { result, error ->
            if (!current() || disposed || !valid()) return@communityRequest
            result?.let {
                page = it
                create.isEnabled = it.canCreate
                renderGeneral()
                onLoaded(it)
            }
            callback(result?.let { CommunityPage(it.topics, it.nextCursor) }, error)
        }) { api, token -> api.conversationTopics(token, conversation.id, query, cursor) }
    }, { topic -> communityActionRow(
        "${topic.icon?.ifBlank { null } ?: "#"} ${topic.title}",
        topicSummaryText(topic),
        { topicSummaryText(topic, ::uiText) },
        { openTopic(topic) }
    ).also { row -> (row as ConversationButton).popupActions = popup@{
        // Returns no actions once the panel is closed or no longer current, so a menu opened late
        // does nothing. Set on the row, the menu opens on its labels too (they hand presses to it).
        if (!current() || disposed) return@popup emptyList()
        buildList {
            // The settings entry appears only if the topic allows managing or deleting; saving
            // reloads the list.
            if (topic.canManage || topic.canDelete) add(PopupAction("Настройки темы", Glyph.SETTINGS) {
                showTopicEditor(this@ConversationTopicsPanel, controller, conversation, topic) { reload() }
            })
            // Adds one menu entry for every notification mode, each sending a PATCH with that
            // mode's wire value. Success reloads the list, and failure shows the error or a
            // fallback notice.
            PalThreadNotificationMode.entries.forEach { mode ->
                add(PopupAction(mode.label, Glyph.NOTIFICATIONS) {
                    controller.arkObject(
                        "/api/v1/conversations/${encode(conversation.id)}/messages/${encode(topic.id)}/thread/subscription",
                        "PATCH",
                        JSONObject().put("notificationMode", mode.wire)
                    ) { result, error ->
                        if (current() && !disposed) if (result == null) controller.showNotice(
                            error ?: "Не удалось сохранить"
                        ) else reload()
                    }
                })
            }
        }
    } } })
    /**
     * Polls every 30 seconds, but only while the panel is current and open.
     */
    private val refresh = Timer(30000) { if (current() && !disposed) panel.refresh() }
    private val events = controller.observeArkEvents { event ->
        if (disposed || !current()) return@observeArkEvents
        // Only events that topicListEventMatches accepts for this conversation's id and kind cause
        // a refresh. They restart the one-shot timer instead of refreshing right away.
        if (topicListEventMatches(
                event.optString("type"),
                event.optString("conversationId"),
                conversation.id,
                conversation.kind
            )
        ) refreshSoon.restart()
    }

    // One-shot timer that coalesces bursts of topic events into a single refresh.
    private val refreshSoon = Timer(250) { if (!disposed && current()) panel.refresh() }.apply { isRepeats = false }

    init {
        name = "conversationTopics"
        background = PalColors.SURFACE
        add(header, BorderLayout.NORTH)
        renderHeader()
        // Stays off until a loaded page reports canCreate.
        create.isEnabled = false
        panel.toolbar.add(create)
        panel.toolbar.add(outlinedButton("Обновить") { reload() })
        panel.toolbar.add(reveal)
        requests.isVisible = canReviewConversationJoinRequests(conversation.kind, conversation.role, conversation.adminPermissions)
        panel.toolbar.add(requests)
        panel.heading.add(general)
        add(panel, BorderLayout.CENTER)
        refresh.start()
        // The general row's visibility depends on the search text, so every edit to the query
        // redraws it.
        panel.query.document.addDocumentListener(simpleDocumentListener(::renderGeneral))
    }

    /**
     * Unchanged values are skipped. A new value redraws the header and general row but does not
     * reload the topic list.
     */
    fun updateConversation(value: PalConversation) {
        if (value == conversation) return
        conversation = value
        renderHeader()
        renderGeneral()
    }

    private fun renderHeader() {
        header.removeAll()
        header.add(flatButton(conversation.title, conversationAvatarIcon(controller, conversation, 38), false) {
            showSpaceProfileDialog(this, controller, conversation)
        })
        if (conversation.canManage) header.add(outlinedButton("Настройки") {
            showManagedConversationDialog(this, controller, conversation)
            // Reloads once the dialog call returns, so the list reflects any changes made there.
            reload()
        }, BorderLayout.EAST)
        // Recomputed here because the role or admin permissions may differ in the new conversation
        // value.
        requests.isVisible = canReviewConversationJoinRequests(
            conversation.kind,
            conversation.role,
            conversation.adminPermissions
        )
        header.revalidate()
        header.repaint()
    }

    private fun renderGeneral() {
        // Falls back to a default general topic so the visibility checks always have a value, even
        // before loading.
        val value = page?.general ?: PalGeneralTopic()
        general.removeAll()
        val visible = page != null && generalTopicVisible(value, panel.query.text, revealed)
        general.isVisible = visible
        // The reveal button appears only for a hidden general topic that is not already visible.
        reveal.isVisible = page != null && value.hidden && !visible
        if (visible) {
            val summary = generalTopicListSummary(value, conversation)
            general.add(communityActionRow(
                "# ${value.title}",
                generalTopicSummaryText(value.closed, summary.unreadCount ?: 0),
                { generalTopicSummaryText(value.closed, summary.unreadCount ?: 0, ::uiText) },
                { if (current() && !disposed) onGeneral() }
            ))
        }
        general.revalidate()
        general.repaint()
    }

    /**
     * Fetches the topic's discussion and opens a thread view on its root message. Any result other
     * than a Thread carrying rootMessage shows the error or a fallback notice instead.
     */
    private fun openTopic(topic: PalConversationTopic) {
        if (!current() || disposed) return
        controller.communityRequest(callback = { result, error ->
            if (!current() || disposed) return@communityRequest
            val root = (result as? MessageDiscussion.Thread)?.payload?.optJSONObject("rootMessage")
                ?: return@communityRequest controller.showNotice(error ?: "Не удалось открыть тему")
            showMessageThread(this, controller, conversation, parseMessage(root))
        }) { api, token -> api.messageDiscussion(token, conversation.id, topic.id, true) }
    }

    /**
     * Does nothing once the panel is closed or no longer current.
     */
    fun reload() {
        if (!disposed && current()) panel.reload()
    }

    override fun close() {
        // Set first, so callbacks from requests, timers or events still in flight see it and
        // return.
        disposed = true
        refresh.stop()
        refreshSoon.stop()
        events.close()
        panel.close()
    }
}
