/*
 * Fetches a bot menu screen for the active direct conversation, when posting to it is allowed, and
 * shows its title, optional text field and action buttons; each chosen action goes back through
 * the injected fetch callback. update notices when the conversation or session changes, calls
 * clear to reset every field and bump generation, then asks for the first screen with a null
 * action. request marks the panel busy and repaints, and on completion applies the result only if
 * generation, conversation and session still match. paintMenu rebuilds all children from the
 * current fields, so each state change is followed by a call to it.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import drabenor.windows.model.PalBotFlowAction
import drabenor.windows.model.PalBotFlowResult
import drabenor.windows.model.PalBotFlowScreen
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence
import drabenor.windows.state.DesktopSnapshot

/** Bot menu shown for the active direct conversation. */
class BotFlowPanel(
    private val controller: DesktopController,
    private val fetch: (String, PalBotFlowAction?, (PalBotFlowResult?, String?) -> Unit) -> Unit = { id, action, done ->
        controller.communityRequest(done) { api, token -> api.botFlow(token, id, action) }
    },
) : JPanel(BorderLayout()) {
    // Fence captured from the session in update; update and the fetch callback both compare the
    // current session against it.
    private var owner: DesktopSessionFence? = null
    private var conversationId: String? = null
    // Incremented by clear; request remembers the value so a callback started before a clear is
    // dropped.
    private var generation = 0L
    private var value: PalBotFlowScreen? = null
    // Action sent or awaiting retry; while it is non-null the buttons and text area are disabled.
    private var pending: PalBotFlowAction? = null
    private var busy = false
    private var expanded = true
    private var error: String? = null
    // Mirrors the text area so typed text survives paintMenu replacing the area with a new one.
    private var input = ""

    init {
        isVisible = false
        background = Color.WHITE
    }

    // Returns early only when both the conversation id and the session fence are unchanged; a
    // non-direct or read-only conversation gives a null id, which leaves the panel cleared and
    // hidden.
    fun update(snapshot: DesktopSnapshot) {
        val active = snapshot.activeConversation
        val nextId = active?.id?.takeIf { active.kind == "direct" && active.canPost }
        if (conversationId == nextId && owner?.matches(snapshot.session) == true) return
        clear()
        owner = snapshot.session?.let(DesktopSessionFence::capture)
        conversationId = nextId
        if (conversationId != null && snapshot.session != null) request(null)
    }

    fun clear() {
        // Bumping generation makes any in-flight callback fail its check in request.
        generation += 1L
        conversationId = null
        owner = null
        value = null
        pending = null
        busy = false
        error = null
        input = ""
        expanded = true
        removeAll()
        isVisible = false
        revalidate(); repaint()
    }

    private fun request(action: PalBotFlowAction?) {
        val id = conversationId ?: return
        // Only one request runs at a time; clicks while busy are ignored.
        if (busy) return
        val expected = generation
        busy = true
        error = null
        // Painting before the fetch shows the loading label and disabled controls while waiting.
        paintMenu()
        fetch(id, action) { result, failure ->
            // Ignore responses that belong to an earlier conversation or session.
            if (generation != expected || conversationId != id || owner?.matches(controller.session) != true) return@fetch
            busy = false
            // On failure pending is kept, so Retry resends the same action; the fallback text is
            // used when no reason is given.
            if (result == null) error = failure ?: "Не удалось выполнить действие"
            else {
                value = result.screen
                pending = null
                input = ""
                // A sent message collapses the menu and refreshes the controller so the new
                // message can appear.
                if (result.messageSent) { expanded = false; controller.refresh() }
            }
            paintMenu()
        }
    }

    private fun paintMenu() {
        removeAll()
        val screen = value
        // The panel stays hidden until a first screen has arrived.
        isVisible = screen != null
        if (screen == null) {
            revalidate(); repaint()
            return
        }

        val toggle = flatButton(if (expanded) "Свернуть меню бота" else "Меню бота") {
            expanded = !expanded
            paintMenu()
        }.apply { foreground = PalColors.BLUE }
        add(toggle, BorderLayout.NORTH)
        if (expanded) {
            val body = ScrollableColumn().apply {
                background = Color.WHITE; isOpaque = true
                border = BorderFactory.createEmptyBorder(4, 12, 8, 12)
                add(label(screen.title, 14, PalColors.INK, bold = true))
                if (screen.subtitle.isNotBlank()) add(label(screen.subtitle, 12, PalColors.MUTED))
                screen.input?.let { spec ->
                    val area = JTextArea(input, if (spec.maxLength > 80) 3 else 1, 24).apply {
                        font = palFont(14); lineWrap = true; wrapStyleWord = true
                        border = BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(PalColors.LINE),
                            BorderFactory.createEmptyBorder(7, 8, 7, 8),
                        )
                        toolTipText = spec.placeholder; accessibleContext.accessibleName = spec.placeholder
                        isEnabled = !busy && pending == null
                        document.addDocumentListener(object : DocumentListener {
                            override fun insertUpdate(e: DocumentEvent) { input = text }
                            override fun removeUpdate(e: DocumentEvent) { input = text }
                            override fun changedUpdate(e: DocumentEvent) { input = text }
                        })
                    }
                    add(area)
                }
                add(vGap(6))
                val buttons = JPanel(GridLayout(0, 2, 8, 6)).apply {
                    isOpaque = false
                }
                for (item in screen.buttons) {
                    val button = outlinedButton(item.title) {
                        if (busy || pending != null) return@outlinedButton
                        // Without an input spec the limit is 3500; with maxLength 100 and 120
                        // typed characters, an error is shown and nothing is sent.
                        val limit = screen.input?.maxLength ?: 3500
                        if (input.length > limit) {
                            error = "Сократите текст до ${screen.input?.maxLength} символов"
                            paintMenu()
                            return@outlinedButton
                        }
                        // The action carries the screen id, the button id, the screen's values and
                        // the current text.
                        pending = PalBotFlowAction(screen.id, item.id, screen.values, input)
                        request(pending)
                    }.apply {
                        isEnabled = !busy && pending == null
                        preferredSize = Dimension(160, 36)
                        isContentAreaFilled = true
                        background = PalColors.SURFACE_BLUE
                        margin = Insets(4, 12, 4, 12)
                        putClientProperty("FlatLaf.style", "arc: 34; borderWidth: 1; focusWidth: 1; innerFocusWidth: 0; borderColor: #DCE6F5")
                    }
                    buttons.add(button)
                }
                add(buttons)
                if (busy) add(label("Загружаем…", 12, PalColors.MUTED))
                error?.let {
                    add(label(it, 12, PalColors.MUTED))
                    val row = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply { isOpaque = false }
                    // Retry resends pending; after a failed first request pending is null, so it
                    // asks for the start screen again.
                    row.add(flatButton("Повторить") { request(pending) })
                    row.add(flatButton("К началу") { pending = null; request(null) })
                    add(row)
                }
            }
            add(scrollPane(body).apply {
                // Height follows the content plus 4 but is capped at 240: a 150 body gives 154, a
                // 300 body gives 240.
                preferredSize = Dimension(320, minOf(240, body.preferredSize.height + 4))
                border = BorderFactory.createEmptyBorder()
            }, BorderLayout.CENTER)
        }
        revalidate(); repaint()
    }
}
