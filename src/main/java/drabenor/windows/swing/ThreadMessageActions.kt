/*
 * Tracks message rows, multi-selection and the pending reply, quote or supplement for a thread
 * view in Swing, and sends messages into that thread. ThreadMessageActions keeps the latest
 * message list; update prunes selection, reply, supplement and the row maps to ids still present,
 * then redraws the status bar and the selection highlight. row builds components through a cache
 * and wires their click and popup handlers, and popup actions write the reply, quote and
 * supplement state that renderBar shows, payload and send read, and sent clears.
 * orderedThreadMessageValues reorders raw thread JSON with messagesWithSupplementsBelowSource and
 * keeps unparsable entries at the end.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.FlowLayout
import java.awt.Rectangle
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.text.JTextComponent
import org.json.JSONObject
import drabenor.windows.data.outgoingMessagePayload
import drabenor.windows.model.PalConversation
import drabenor.windows.model.PalMessage
import drabenor.windows.model.PalPollDraft
import drabenor.windows.model.canBlockMessageAuthor
import drabenor.windows.model.canSelectMessage
import drabenor.windows.model.messageContextActions
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import org.json.JSONArray
import drabenor.windows.data.parseMessage
import drabenor.windows.model.messagesWithSupplementsBelowSource

/**
 * conversation is read lazily on every use, reload is handed to every action that changes server
 * data, and composer receives focus after a reply or supplement is chosen.
 */
internal class ThreadMessageActions(
    private val parent: Component, private val controller: DesktopController,
    private val composer: JTextComponent,
    private val conversation: () -> PalConversation?, private val reload: () -> Unit
) {
    /**
     * Hidden until renderBar adds content, which is either the selection count with its actions or
     * the active reply or supplement target.
     */
    val bar = JPanel(BorderLayout(8, 4)).apply { isOpaque = false; isVisible = false }
    private var messages: List<PalMessage> = emptyList()
    /**
     * Holds only ids of selectable messages, because toggle checks canSelectMessage and update
     * drops the others.
     */
    private val selected = linkedSetOf<String>()
    /**
     * Maps each id to the component installed last; isCurrent compares identity against it so
     * popups of replaced rows stop acting.
     */
    private val rows = mutableMapOf<String, JComponent>()
    private val rowCache = MessageRowCache<JComponent>()
    private var reply: PalMessage? = null
    /**
     * Fragment of the reply target's text; update clears it once the reply is gone or its text no
     * longer contains it.
     */
    private var quote = ""
    private var supplement: PalMessage? = null
    /**
     * Session captured when this object is built; send refuses to send and isCurrent reports false
     * once the controller's session no longer matches it.
     */
    private val account = controller.session?.let(DesktopSessionFence::capture)

    val hasSupplement get() = supplement != null

    fun update(values: List<PalMessage>) {
        messages = values
        // Example: selected {a, b} and the new list has only a as selectable, so selected becomes
        // {a}.
        selected.retainAll(values.filter(::canSelectMessage).map(PalMessage::id).toSet())
        // Swaps in the refreshed message with the same id, or null when it left the list.
        reply = reply?.let { target -> values.firstOrNull { it.id == target.id } }
        if (reply?.text?.contains(quote) != true) quote = ""
        supplement = supplement?.let { target -> values.firstOrNull { it.id == target.id } }
        // Both the row map and the cache forget departed ids, so stale components are neither
        // painted nor reused.
        rows.keys.retainAll(values.mapTo(linkedSetOf(), PalMessage::id))
        rowCache.retain(values.mapTo(linkedSetOf(), PalMessage::id))
        renderBar()
        paintSelection()
    }

    fun row(message: PalMessage, context: Any? = null, create: () -> JComponent): JComponent {
        // Read once so every key part below comes from the same conversation.
        val current = conversation()
        // The cached row is rebuilt whenever anything that affects its menu or reactions changes.
        return rowCache.row(
            message,
            listOf(
                context,
                current?.reactionPolicy,
                current?.let { messageContextActions(message, it, inThread = true) },
                current?.let { canBlockMessageAuthor(it, message) }
            )
        ) { create().also { install(it, message) } }
    }

    fun install(row: JComponent, message: PalMessage) {
        rows[message.id] = row
        decorate(row, message)
        // Passes a predicate telling whether any message is selected, and toggle as the click
        // action.
        installMessageSelectionHandler(row, { selected.isNotEmpty() }) { toggle(message) }
        installMessagePopupHandler(
            row,
            message,
            onReaction = messageReactionAction(controller, message, reload),
            selectionActions = { selection -> actionsFor(message, row, selection) },
            isCurrent = {
                (account?.matches(controller.session) ?: (controller.session == null)) && rows[message.id] === row
            },
            reactionPolicy = { controller.messageReactionPolicy(message) },
            actions = { actionsFor(message, row) }
        )
        paintSelection()
    }

    private fun decorate(row: JComponent, message: PalMessage) {
        // Only BorderLayout rows are decorated, since the header and footer go into NORTH and
        // SOUTH.
        if (row.layout !is BorderLayout) return
        val source = message.sourceQuote
        val threadReply = message.replyTo
        if (source != null || threadReply != null) {
            row.add(JPanel().apply {
                isOpaque = false; layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 3, 0, 0, PalColors.BLUE),
                    BorderFactory.createEmptyBorder(3, 8, 6, 0)
                )
                // When source is null the enclosing check guarantees threadReply is set, so the
                // non-null assertion holds.
                add(rawLabel(source?.senderName ?: threadReply!!.sender.displayName, 11, PalColors.BLUE, true))
                val text = source?.text ?: threadReply?.text.orEmpty()
                // Line breaks become spaces and the preview is cut to 80 characters.
                add(rawLabel(text.replace('\n', ' ').take(80), 11, PalColors.MUTED))
                // An openable source wins; otherwise a click scrolls to the replied row if one is
                // registered, and with neither no handler is added.
                when {
                    source?.canOpen == true -> installClickHandler(this) { controller.openQuotedSource(source) }
                    threadReply != null -> installClickHandler(this) {
                        // Rectangle(it.size) is the row's own bounds in its own coordinates, so
                        // the whole row is scrolled into view.
                        rows[threadReply.id]?.let { it.scrollRectToVisible(Rectangle(it.size)) }
                    }
                }
            }, BorderLayout.NORTH)
        }
        if (message.poll != null || message.reactions.isNotEmpty()) {
            row.add(JPanel().apply {
                isOpaque = false
                layout = javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS)
                message.poll?.let { add(messagePollPanel(parent, controller, message, reload)) }
                if (message.reactions.isNotEmpty()) add(messageReactionPanel(controller, message, reload))
            }, BorderLayout.SOUTH)
        }
    }

    /**
     * Builds a payload with no attachments; clientId is random per call, so two calls for the same
     * text differ.
     */
    fun payload(text: String, rootId: String) = outgoingMessagePayload(
        text,
        emptyList(),
        supplementToId = supplement?.id,
        threadPostId = rootId,
        clientId = "windows-thread-${java.util.UUID.randomUUID()}",
        replyToId = reply?.id,
        sourceMessageId = reply?.id?.takeIf { quote.isNotBlank() },
        sourceQuoteText = quote.ifBlank { null }
    )

    /**
     * Clears reply, quote and supplement together; also used by the bar's close button without
     * sending.
     */
    fun sent() { reply = null; quote = ""; supplement = null; renderBar() }

    fun send(
        text: String,
        rootId: String,
        files: List<java.io.File> = emptyList(),
        presentations: Map<String, String> = emptyMap(),
        spoilers: Set<String> = emptySet(),
        mediaLayout: String = "grid",
        poll: PalPollDraft? = null,
        entities: List<drabenor.windows.model.PalTextEntity> = emptyList(),
        textBackgroundId: String? = null,
        onNotQueued: () -> Unit = {},
        afterQueued: () -> Unit
    ) = if (account?.matches(controller.session) != true) false else
        conversation()?.let {
            // Returns false on a session mismatch or a missing conversation, otherwise the
            // controller's result; a poll drops reply, quote, supplement, entities and text
            // background.
            controller.sendMessage(
                text, files,
                replyTo = if (poll == null) reply else null,
                documentPresentations = presentations, spoilerMediaIds = spoilers,
                mediaLayout = mediaLayout, poll = poll,
                entities = if (poll == null) entities else emptyList(),
                textBackgroundId = if (poll == null) textBackgroundId else null,
                threadRootId = rootId, targetConversation = it,
                conversationId = it.id,
                quotedText = if (poll == null) quote else "",
                supplement = if (poll == null) supplement else null,
                onNotQueued = onNotQueued, load = reload, afterQueued = afterQueued
            )
        } ?: false

    private fun toggle(message: PalMessage) {
        if (!canSelectMessage(message)) return
        // Selecting an id a second time deselects it.
        if (message.id in selected) selected -= message.id else selected += message.id
        renderBar(); paintSelection()
    }

    private fun paintSelection() {
        // Unselected rows turn transparent so their background is not drawn; selected rows become
        // opaque with a light fill.
        rows.forEach { (id, row) ->
            row.isOpaque = id in selected
            if (id in selected) row.background = Color(0xFFF5D9)
            row.repaint()
        }
    }

    private fun renderBar() {
        bar.removeAll()
        // Targets follow message order, not the order in which they were selected.
        val targets = messages.filter { it.id in selected }
        val chat = conversation()
        // A non-empty selection takes precedence over showing the reply or supplement target.
        if (targets.isNotEmpty() && chat != null) {
            bar.add(label("Выбрано: ${targets.size}", 12, PalColors.BLUE, true), BorderLayout.CENTER)
            // Created with an empty action; the real listener is added below so it can anchor the
            // menu to this button.
            val actionsButton = flatButton(icon = LineIcon(Glyph.MORE, PalColors.BLUE, 20)) {}.apply {
                toolTipText = "Действия с выбранными"
                addActionListener {
                    showPopupMenu(
                        this, 0, height,
                        selectedMessageActions(
                            parent, controller, targets, messages, chat, { ids ->
                                selected.clear(); selected += ids; renderBar(); paintSelection()
                            }, { selected.clear(); renderBar(); paintSelection() }, onChanged = reload
                        )
                    )
                }
            }
            bar.add(JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                isOpaque = false; add(actionsButton)
                add(flatButton(icon = LineIcon(Glyph.CLOSE, PalColors.MUTED, 18)) {
                    selected.clear(); renderBar(); paintSelection()
                })
            }, BorderLayout.EAST)
        } else (supplement ?: reply)?.let { target ->
            val mode = if (supplement != null) "Дополнение ниже" else if (quote.isNotBlank()) "Ответ с цитированием" else "Ответ"
            bar.add(
                label("$mode · ${target.sender.displayName}: ${quote.ifBlank { target.text }.take(54)}", 11, PalColors.BLUE),
                BorderLayout.CENTER
            )
            bar.add(flatButton(icon = LineIcon(Glyph.CLOSE, PalColors.MUTED, 18)) { sent() }, BorderLayout.EAST)
        }
        // Hidden whenever neither branch added anything.
        bar.isVisible = bar.componentCount > 0
        bar.revalidate(); bar.repaint()
    }

    /**
     * Depth-first search returning the first non-blank text selection found, or an empty string.
     */
    private fun selectedFragmentText(component: Component): String {
        if (component is JTextComponent && component.selectedText.isNullOrBlank().not()) {
            return selectedMessageText(component)
        }
        (component as? Container)?.components?.forEach { child ->
            selectedFragmentText(child).takeIf(String::isNotBlank)?.let { return it }
        }
        return ""
    }

    private fun actionsFor(
        message: PalMessage, row: JComponent, selectedFragment: String? = null
    ) = conversation()?.let {
        // A missing conversation yields no actions; a fragment passed in by the popup handler
        // limits the menu to that selection.
        messagePopupActions(
            parent, controller, message, it, controller.conversations,
            message.id in selected, inThread = true,
            selectedText = selectedFragment ?: selectedFragmentText(row),
            onSelect = { toggle(message) },
            onReply = { replyQuote ->
                reply = message; quote = replyQuote; supplement = null; renderBar(); composer.requestFocusInWindow()
            },
            onSupplement = { supplement = message; reply = null; quote = ""; renderBar(); composer.requestFocusInWindow() },
            // A thread has no discussion of its own; messageContextActions offers none in a thread.
            onDiscussion = {},
            onAllReactions = { showMessageReactionPicker(parent, controller, message, reload) },
            onChanged = reload,
            selectionOnly = selectedFragment != null
        )
    } ?: emptyList()
}




// Values that cannot be parsed as messages keep their place after the ordered ones.
fun orderedThreadMessageValues(values: JSONArray): JSONArray {
    // Non-object entries of the array are dropped here and do not appear in the result.
    val raw = (0 until values.length()).mapNotNull(values::optJSONObject)
    // Entries that parseMessage rejects are skipped rather than failing the whole list.
    val parsed = raw.mapNotNull { json -> runCatching { parseMessage(json) }.getOrNull() }
    val byId = raw.associateBy { raw -> raw.optString("id") }
    val ordered = messagesWithSupplementsBelowSource(parsed).mapNotNull { message -> byId[message.id] }
    val included = parsed.map { message -> message.id }.toSet()
    // Example: raw [A, B, C] with B unparsable and ordered [C, A] gives [C, A, B].
    return JSONArray(ordered + raw.filter { raw -> raw.optString("id") !in included })
}
