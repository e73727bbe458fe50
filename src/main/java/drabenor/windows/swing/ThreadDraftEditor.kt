/*
 * Implements a rich-text thread composer whose text and background are saved to a per-destination
 * draft through MessageDraftBinding. Several revision counters guard asynchronous work.
 * scopeRevision changes on destination switch and on detach, so menus, pickers and buttons built
 * earlier do nothing. editRevision and backgroundRevision let the callback from afterQueued tell
 * whether the draft changed after it was queued. The footer builder stacks this editor's
 * background bar with the action and attachment bars. commentDraftKey derives the draft key for
 * comment threads.
 */
@file:JvmName("ThreadDraftEditorKt")

package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTextPane

import org.json.JSONObject

import drabenor.windows.model.PalMessageBackground
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

/** Rich-text thread draft editor bound to a per-destination message draft. */
class ThreadDraftEditor(private val controller: DesktopController) : JTextPane() {
    /**
     * Every action checks this through current(). Once the controller's session differs from this
     * capture, formatting and background changes stop.
     */
    private val account = controller.session?.let(DesktopSessionFence::capture)
    private var destination: String? = null
    private var binding: MessageDraftBinding? = null
    /**
     * Records typing done before any destination is bound, so the first binding keeps that text
     * instead of restoring a stored draft.
     */
    private var unboundEdited = false
    /**
     * Set during programmatic resets so the document listener neither counts an edit nor marks
     * unbound typing.
     */
    private var settingText = false
    private var detached = false
    private var scopeRevision = 0L
    /**
     * Raised by user edits and also by background changes, so the queued callback sees either one
     * as a change to the draft.
     */
    private var editRevision = 0L
    private var backgroundRevision = 0L
    var messageBackground: PalMessageBackground? = null
        private set
    var canFormat: () -> Boolean = { true }
    val backgroundBar = JPanel(BorderLayout(7, 0)).apply {
        name = "threadBackgroundBar"
        isOpaque = false
        isVisible = false
        alignmentX = Component.LEFT_ALIGNMENT
    }

    init {
        name = "threadDraftEditor"
        font = palFont(13)
        border = BorderFactory.createEmptyBorder(8, 10, 8, 10)
        document.addDocumentListener(simpleDocumentListener {
            if (!settingText) {
                editRevision += 1
                if (binding == null) unboundEdited = true
            }
        })
        installTextSelectionMenu(this, ::selectionMenu)
        listOf("ctrl B" to "bold", "ctrl I" to "italic", "ctrl M" to "mono").forEach { (key, type) ->
            bind(this, key) { format(type, null) }
        }
    }

    /**
     * For example, a font height of 16 with insets of 8 and 8 gives 16*3+16 = 64 pixels, about
     * three lines.
     */
    override fun getPreferredScrollableViewportSize(): Dimension =
        Dimension(440, getFontMetrics(font).height * 3 + insets.top + insets.bottom)

    override fun getScrollableTracksViewportWidth() = true

    private fun current() = account?.matches(controller.session) == true && isEditable && canFormat()

    internal fun selectionMenu(): JPopupMenu {
        // A menu opened for one destination goes dead once the scope changes, such as after a
        // switch or a detach.
        val scope = scopeRevision
        return messageTextSelectionMenu(
            this,
            { current() && scopeRevision == scope },
            ::format,
            ::chooseBackground,
            controller::showNotice,
        )
    }

    private fun chooseBackground() {
        if (!current() || destination == null || !isDisplayable) return
        val scope = scopeRevision
        val revision = backgroundRevision
        showMessageBackgroundPicker(
            this,
            controller,
            messageBackground?.id,
            messageBackground,
            {
                // The picker's result is applied only while nothing has moved since it opened,
                // including another background change.
                isDisplayable && current() &&
                scopeRevision == scope && backgroundRevision == revision
            },
            ::changeBackground,
        )
    }

    private fun changeBackground(value: PalMessageBackground?) {
        if (messageBackground == value) return
        // The current draft is captured through the binding before the background value changes.
        binding?.captureForSend()
        updateBackground(value)
    }

    /**
     * Unlike changeBackground, this does not capture the draft, which lets the reset and detach
     * paths clear the background silently.
     */
    private fun updateBackground(value: PalMessageBackground?) {
        if (messageBackground == value) return
        messageBackground = value
        backgroundRevision += 1
        editRevision += 1
        backgroundBar.removeAll()
        val scope = scopeRevision
        if (value != null) {
            backgroundBar.add(
                label("\u041f\u043e\u0434\u043b\u043e\u0436\u043a\u0430: ${value.name}", 11, PalColors.BLUE, bold = true),
                BorderLayout.CENTER,
            )
            backgroundBar.add(flatButton("\u0423\u0431\u0440\u0430\u0442\u044c") {
                // The scope is captured when the bar is rebuilt, so a button left over from an
                // earlier destination is ignored.
                if (current() && scopeRevision == scope) changeBackground(null)
            }.apply { name = "threadBackgroundRemove" }, BorderLayout.EAST)
        }
        backgroundBar.isVisible = value != null
        backgroundBar.revalidate()
        backgroundBar.repaint()
    }

    private fun format(type: String, value: String?) {
        // Nothing happens without a non-empty selection.
        if (!current() || selectionStart == selectionEnd) return
        val start = selectionStart
        val end = selectionEnd
        applyTextEntities(this, updatedTextEntities(
            extractTextEntities(this), text.length, start, end, type, value,
        ))
        // Selects the original range again after the entities are reapplied.
        select(start, end)
    }

    /**
     * Ignored for a null key or a stale session. The same key with a live binding is a no-op. A
     * new key raises the scope, and the text is cleared only if a previous destination existed.
     */
    fun bindDestination(key: String?) {
        val session = account ?: return
        if (key == null || !session.matches(controller.session)) return
        if (key == destination && binding != null) return
        binding?.close()
        if (destination != key) {
            scopeRevision += 1
            if (destination != null) resetText()
        }
        destination = key
        val next = MessageDraftBinding(controller, this, key)
        // Unbound typing is saved into the new draft; otherwise the stored draft is loaded.
        if (unboundEdited) next.captureForSend() else next.restore()
        binding = next
        unboundEdited = false
    }

    fun afterQueued(): () -> Unit {
        // With no binding, the returned callback does nothing.
        val owner = binding ?: return { }
        val submitted = owner.captureForSend()
        val submittedBackground = backgroundRevision
        val submittedEdit = editRevision
        return {
            // The submission is acknowledged unless this editor's background changed
            // since the capture; the background is cleared only for an untouched, empty draft.
            val sameEditor = binding === owner
            val sameDraft = sameEditor && editRevision == submittedEdit
            if (!sameEditor || backgroundRevision == submittedBackground) {
                owner.submitted(submitted)
            }
            // If the user typed after queueing, editRevision differs and the background is kept.
            if (sameDraft && text.isEmpty()) updateBackground(null)
        }
    }

    private fun resetText() {
        settingText = true
        try {
            text = ""
            applyTextEntities(this, emptyList())
            updateBackground(null)
        } finally {
            settingText = false
            unboundEdited = false
        }
    }

    override fun addNotify() {
        super.addNotify()
        if (detached) {
            detached = false
            // After removeNotify the binding is null, so bindDestination reopens the same key.
            // Because the key is unchanged, it won't reset itself, so the text is cleared here
            // first.
            destination?.let {
                resetText()
                bindDestination(it)
            }
        }
    }

    override fun removeNotify() {
        binding?.close()
        binding = null
        detached = true
        // Invalidates any open menu, picker or remove button before the component leaves the
        // hierarchy.
        scopeRevision += 1
        updateBackground(null)
        dismissTextSelectionMenu(this)
        super.removeNotify()
    }
}

/** Composer footer: action, attachment and background bars above the editor/send row. */
internal fun threadComposerFooter(
    editor: ThreadDraftEditor,
    actions: ThreadMessageActions,
    attachments: ThreadAttachmentComposer,
    send: JButton,
    colorEmojiButton: Boolean = false,
) = JPanel(BorderLayout(0, 6)).apply {
    isOpaque = false
    border = BorderFactory.createEmptyBorder(0, 24, 18, 24)
    // The bars stack top to bottom as actions, attachments, then background; the editor row from
    // composerField fills the centre.
    add(JPanel().apply {
        isOpaque = false
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(actions.bar)
        add(attachments)
        add(editor.backgroundBar)
    }, BorderLayout.NORTH)
    add(attachments.composerField(send, colorEmojiButton), BorderLayout.CENTER)
}

/** Draft key for a comment thread, or null when the discussion or root id is unusable. */
fun commentDraftKey(
    discussionId: String,
    rootId: String,
    openPath: String? = null,
    payload: JSONObject? = null,
): String? {
    // Checked before the id validation, so "/api/v1/stories/abc/comments/thread" gives
    // "comments:story:abc" even when the ids are unusable.
    val storyThread = Regex("^/api/v1/stories/([^/]+)/comments/thread$").matchEntire(openPath.orEmpty())
    if (storyThread != null) return "comments:story:${storyThread.groupValues[1]}"
    if (!discussionId.isValidDraftKeyPart() || !rootId.isValidDraftKeyPart()) return null
    if (payload?.optString("sourceKind") == "product") {
        // For example, "/api/v1/stores/12/products/34/comments/thread" gives
        // "comments:product:12:34". A path that doesn't match falls through to the generic key.
        Regex("^/api/v1/stores/([0-9]+)/products/([0-9]+)/comments/thread$")
            .matchEntire(openPath.orEmpty())
            ?.let {
                return "comments:product:${it.groupValues[1]}:${it.groupValues[2]}"
            }
    }
    if (payload?.optString("sourceKind") == "blog") {
        payload.optJSONObject("blogSource")?.let { source ->
            val blog = source.optString("blogId")
            val material = source.optString("materialId")
            // Both blog ids must be usable; otherwise the generic discussion key is used.
            if (blog.isValidDraftKeyPart() && material.isValidDraftKeyPart()) {
                return "comments:blog:$blog:$material"
            }
        }
    }
    return "comments:$discussionId:$rootId"
}

/**
 * Rejects blank text and the literal text "null".
 */
private fun String.isValidDraftKeyPart() = isNotBlank() && this != "null"
