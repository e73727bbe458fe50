/*
 * Builds a chat message composer panel around an editor, attach button and send button supplied by
 * the caller, restyling them and placing them with an emoji button inside an ArcComposerField
 * capsule. Enter and Ctrl+Enter click send, Ctrl+Shift+A clicks attach and Shift+Enter inserts a
 * line break; for a JTextPane with formatting enabled, Ctrl+B/I/M and a selection menu add text
 * entities. Each action first checks that the captured session still matches the controller's
 * session and that isCurrent holds. Popups and menus record the generation counter and scope key
 * when opened and stop acting once removeNotify bumps the counter or the scope changes.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.beans.PropertyChangeListener
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.KeyStroke
import javax.swing.text.JTextComponent
import drabenor.windows.model.PalTextEntity
import drabenor.windows.state.DesktopController
import drabenor.windows.state.DesktopSessionFence

class MessageComposerField(
    private val controller: DesktopController,
    val editor: JTextComponent,
    val attach: JButton,
    val send: JButton,
    private val isCurrent: () -> Boolean,
    private val scopeKey: () -> Any = { Unit },
    placeholder: String = "Сообщение",
    installFormatting: Boolean = false,
    colorEmojiButton: Boolean = false,
    animateOnClick: Boolean = true,
) : JPanel(BorderLayout()) {
    // Captured once at construction. It is null when no session existed then, and in that case
    // current() requires that the controller still has no session.
    private val account: DesktopSessionFence? = controller.session?.let { DesktopSessionFence.capture(it) }
    val sendIcon = PalSendDoveIcon(41)
    // Bumped on removal so that popups and menus opened earlier stop acting on this field.
    private var generation = 0L
    private var popup: EmojiPickerPopup? = null
    // Registered in addNotify and removed in removeNotify, so the emoji button follows editor
    // property changes and attach enabled changes only while the panel is displayed.
    private val availabilityListener: PropertyChangeListener = PropertyChangeListener {
        refreshAvailability()
    }
    val emoji: JButton = flatButton(
        icon = if (colorEmojiButton) EmojiArt.icon("🙂", 25)
        else LineIcon(Glyph.SMILE, PalColors.MUTED, 23),
    ) { openEmoji() }.apply {
        name = "composerEmoji"
        toolTipText = "Смайлы и эмодзи"
        accessibleContext.accessibleName = toolTipText
        preferredSize = Dimension(42, 42)
        isFocusable = false
    }
    internal val capsule: ArcComposerField
    init {
        name = "messageComposerField"
        isOpaque = false
        alignmentX = Component.LEFT_ALIGNMENT
        editor.font = palFont(15)
        editor.border = BorderFactory.createEmptyBorder(10, 2, 9, 2)
        editor.cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.TEXT_CURSOR)
        attach.text = ""
        attach.icon = LineIcon(Glyph.ATTACH, PalColors.BLUE, 22)
        attach.preferredSize = Dimension(40, 42)
        attach.isOpaque = false
        attach.isContentAreaFilled = false
        attach.isBorderPainted = false
        attach.isFocusable = false
        // A tooltip set by the caller is kept, and the default is used only when the tooltip is
        // blank.
        if (attach.toolTipText.isNullOrBlank()) {
            attach.toolTipText = "Вложения · Ctrl+Shift+A"
        }
        attach.accessibleContext.accessibleName = "Вложения"
        // The send button's original text becomes its accessible name before the text is cleared
        // for the icon-only look. Blank text falls back to the default label.
        send.accessibleContext.accessibleName = send.text.ifBlank { "Отправить" }
        send.text = ""
        send.icon = sendIcon
        send.preferredSize = Dimension(45, 45)
        send.isOpaque = false
        send.isContentAreaFilled = false
        send.isBorderPainted = false
        send.isFocusPainted = false
        send.cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        if (send.toolTipText.isNullOrBlank()) {
            send.toolTipText = send.accessibleContext.accessibleName
        }
        if (animateOnClick) {
            // The guard keeps the dove animation from playing for a stale field or a disabled
            // button.
            send.addActionListener {
                if (current() && send.isEnabled) sendIcon.play(send)
            }
        }
        capsule = ArcComposerField(
            editor,
            emoji,
            listOf(attach, send),
            placeholder,
        )
        add(capsule, BorderLayout.CENTER)

        // doClick runs the button's own action listeners, so the key bindings send through the
        // same logic as a mouse click.
        bind(editor, "ENTER") { if (current() && send.isEnabled) send.doClick() }
        bind(editor, "ctrl ENTER") { if (current() && send.isEnabled) send.doClick() }
        // Maps Shift+Enter to the editor's standard "insert-break" action, so multi-line messages
        // stay possible after plain Enter was bound to send.
        editor.inputMap.put(KeyStroke.getKeyStroke("shift ENTER"), "insert-break")
        bind(editor, "ctrl shift A") { if (current() && attach.isEnabled) attach.doClick() }
        if (installFormatting && editor is JTextPane) {
            installTextSelectionMenu(editor) {
                // Scope and generation are read when the menu is built, and its enabled check
                // compares them with the live values, so a menu opened before removal or a scope
                // change stops acting.
                val scope = scopeKey()
                val section = generation
                messageTextSelectionMenu(
                    editor,
                    { editable() && scope == scopeKey() && section == generation },
                    ::format,
                    {},
                    controller::showNotice,
                    false,
                )
            }
            // These shortcuts call format directly, which returns without doing anything when
            // there is no selection.
            listOf("ctrl B" to "bold", "ctrl I" to "italic", "ctrl M" to "mono").forEach { (key, type) ->
                bind(editor, key) { format(type, null) }
            }
        }
    }

    private fun current() = (account?.matches(controller.session) ?: (controller.session == null)) && isCurrent()
    private fun editable() = current() && editor.isEnabled && editor.isEditable
    internal fun insertEmoji(value: String) {
        if (!editable()) return
        editor.replaceSelection(value)
        editor.requestFocusInWindow()
    }
    internal fun insertCustomEmoji(id: String) {
        val pane = editor as? JTextPane ?: return
        if (!editable()) return
        val start = pane.selectionStart
        // A single placeholder character carries the custom emoji entity.
        pane.replaceSelection("●")
        // Existing entities are read back from the pane, the new one is appended, and the list is
        // normalized to the new text length and reapplied.
        applyTextEntities(pane, 
            normalizeTextEntities(
                extractTextEntities(pane) + PalTextEntity("custom_emoji", start, 1, id),
                pane.text.length,
            ),
        )
        // Puts the caret just after the placeholder, e.g. start 5 gives 6, capped at the document
        // length.
        pane.caretPosition = (start + 1).coerceAtMost(pane.document.length)
        pane.requestFocusInWindow()
    }
    private fun openEmoji() {
        if (!editable()) return
        // Keeps at most one picker open by dismissing the previous one.
        popup?.dismiss()
        val scope = scopeKey()
        val section = generation
        popup = EmojiPickerPopup(
            onCustomEmoji = {
                if (openEmojiActive(section, scope)) {
                    // Activity is checked both before the chooser opens and again when the chosen
                    // emoji comes back, because the field may have been removed in between.
                    chooseCustomMessageEmoji(this, controller) { emoji ->
                        if (openEmojiActive(section, scope)) insertCustomEmoji(emoji.id)
                    }
                }
            },
            onEmoji = { value -> if (openEmojiActive(section, scope)) insertEmoji(value) },
        ).also { it.show(emoji, 0, -258) }
    }

    // Lets the panel stretch horizontally while never growing taller than its preferred height.
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
    fun refreshAvailability() {
        emoji.isEnabled = editable()
    }
    override fun addNotify() {
        super.addNotify()
        editor.addPropertyChangeListener(availabilityListener)
        attach.addPropertyChangeListener("enabled", availabilityListener)
        refreshAvailability()
    }
    override fun removeNotify() {
        sendIcon.stop()
        // Makes every section value captured earlier by popups and menus stale, so their callbacks
        // become no-ops.
        generation++
        popup?.dismiss()
        popup = null
        editor.removePropertyChangeListener(availabilityListener)
        attach.removePropertyChangeListener("enabled", availabilityListener)
        super.removeNotify()
    }

    private fun format(type: String, value: String?) {
        // Formatting needs a non-empty selection. The JTextPane cast below depends on format being
        // bound only in the installFormatting branch, which checks the type.
        if (!editable() || editor.selectionStart == editor.selectionEnd) return
        val pane = editor as JTextPane
        val start = pane.selectionStart
        val end = pane.selectionEnd
        applyTextEntities(pane, updatedTextEntities(extractTextEntities(pane), pane.text.length, start, end, type, value))
        // Selects the same range again after the entities are reapplied.
        editor.select(start, end)
    }
    // All four conditions must hold: the panel is still displayable, no removal has happened since
    // opening, the scope is the same, and the editor is editable.
    private fun openEmojiActive(section: Long, scope: Any) = isDisplayable && section == generation && scopeKey() == scope && editable()
}

/**
 * Builds an attach button that starts disabled, with a tooltip saying that attachments are
 * forwarded together with the selected messages.
 */
internal fun shareCommentPaperclip(): JButton = JButton().apply {
    isEnabled = false
    toolTipText = "Вложения пересылаются вместе с выбранными сообщениями"
}
