/*
 * Builds and manages a context menu for a JTextPane with clipboard actions and, when text is
 * selected, formatting commands passed to caller callbacks. messageTextSelectionMenu records the
 * editor's text and selection once, and each action checks that record again, so a menu opened for
 * one state never acts on a later one. installTextSelectionMenu connects mouse popup triggers and
 * the Shift+F10 and context-menu keys to a supplied factory and keeps the open popup in a client
 * property. It closes that popup on caret moves, document edits, editability changes or when the
 * editor stops showing, always through dismissTextSelectionMenu.
 */
package drabenor.windows.swing

import java.awt.event.ActionEvent
import java.awt.event.HierarchyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.JMenu
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JTextPane
import javax.swing.KeyStroke

import drabenor.windows.localization.UiDialogs
import drabenor.windows.localization.uiText

fun messageTextSelectionMenu(
    editor: JTextPane,
    isCurrent: () -> Boolean = { true },
    onFormat: (String, String?) -> Unit,
    onBackground: () -> Unit,
    onNotice: (String) -> Unit,
    allowMessageBackground: Boolean = true,
): JPopupMenu {
    // Recorded when the menu is built and compared in current(), so any edit or selection change
    // between opening the menu and clicking turns every item into a no-op.
    val originalText = editor.text
    val start = editor.selectionStart
    val end = editor.selectionEnd
    val hasSelection = start < end
    // True only when the selection covers the whole document, e.g. start 0 and end 42 in a
    // 42-character document, the only case that adds the whole-message background entry.
    val fullMessage = hasSelection && start == 0 && end == editor.document.length
    fun current(): Boolean = isCurrent() && editor.isEnabled &&
        originalText == editor.text &&
        editor.selectionStart == start && editor.selectionEnd == end
    // Stricter than current() for changing actions, because each item's enabled state was fixed
    // when the menu was built and editability may have changed since.
    fun editable(): Boolean = current() && editor.isEditable
    fun apply(type: String, value: String? = null) {
        // An empty selection never reaches onFormat, while a null value is passed through
        // unchanged, as link removal and the default font do.
        if (!editable() || !hasSelection) return
        onFormat(type, value)
    }
    fun item(label: String, name: String, enabled: Boolean = true, action: () -> Unit): JMenuItem =
        JMenuItem(uiText(label)).apply {
            this.name = name
            font = palFont(13)
            isEnabled = enabled
            // Every item gets this check, so a stale menu cannot run even read-only actions such
            // as copy or select all.
            addActionListener { if (current()) action() }
        }
    fun formatItem(label: String, type: String): JMenuItem =
        item(label, "text.format.$type", editor.isEditable) { apply(type) }
    return JPopupMenu().apply {
        name = "message.text.selection"
        border = lineBorder(PalColors.LINE, 12)
        add(item("Вырезать", "text.cut", hasSelection && editor.isEditable) {
            if (editable()) editor.cut()
        })
        add(item("Копировать", "text.copy", hasSelection) { editor.copy() })
        add(item("Вставить", "text.paste", editor.isEditable) { if (editable()) editor.paste() })
        add(item("Выделить всё", "text.selectAll", originalText.isNotEmpty()) { editor.selectAll() })
        if (hasSelection) {
            addSeparator()
            val formatMenu = JMenu(uiText("Форматировать")).apply {
                name = "text.format"
                font = palFont(13)
                isEnabled = editor.isEditable
                add(formatItem("Цитировать", "quote"))
                add(formatItem("Скрытый текст", "spoiler"))
                add(formatItem("Жирный · Ctrl+B", "bold"))
                add(formatItem("Курсив · Ctrl+I", "italic"))
                add(formatItem("Моноширинный · Ctrl+M", "mono"))
                add(formatItem("Зачёркнутый", "strikethrough"))
                addSeparator()
                add(item("Добавить ссылку…", "text.link") {
                    if (!editable()) return@item
                    // Prefills the dialog with the first link that overlaps the selection (starts
                    // before end and ends after start), so a link at offset 5 with length 3
                    // matches selection 7..10 but not 8..10.
                    val existing = extractTextEntities(editor)
                        .firstOrNull { it.type == "link" && it.offset < end && it.offset + it.length > start }
                        ?.value.orEmpty()
                    val link = UiDialogs.showInputDialog(editor, "Адрес ссылки", existing) ?: return@item
                    // Checked again because the editor can change while the input dialog is open.
                    if (!editable()) return@item
                    // When normalizeTextLink returns null, nothing is applied and the user gets a
                    // notice through onNotice.
                    normalizeTextLink(link)?.let { apply("link", it) }
                        ?: onNotice("Разрешены только корректные HTTP(S)-ссылки")
                })
                add(item("Убрать ссылку", "text.link.remove") { apply("link") })
                add(formattingColorMenu(editor, FormattingPalette.HIGHLIGHT) { apply("background_color", it) }.apply {
                    text = uiText("Изменить подложку")
                    name = "text.background"
                }.also {
                    // allowMessageBackground lets the caller suppress this entry even when the
                    // whole message is selected.
                    if (fullMessage && allowMessageBackground) {
                        it.addSeparator()
                        it.add(item("Подложка всего сообщения…", "text.background.message") {
                            if (editable()) onBackground()
                        })
                    }
                })
                add(JMenu(uiText("Изменить шрифт")).apply {
                    name = "text.font"
                    font = palFont(13)
                    listOf(
                        "Основной" to null,
                        "С засечками" to "serif",
                        "Моноширинный" to "mono",
                        "Рукописный" to "cursive",
                    ).forEach { (text, value) -> add(item(text, "text.font.${value ?: "default"}") { apply("font_family", value) }) }
                    addSeparator()
                    add(formattingColorMenu(editor, FormattingPalette.TEXT) { apply("text_color", it) })
                })
            }
            add(formatMenu)
        }
    }
}

fun dismissTextSelectionMenu(editor: JTextPane) {
    (editor.getClientProperty(SELECTION_POPUP) as? JPopupMenu)?.isVisible = false
    // Cleared so later dismiss calls have nothing to hide.
    editor.putClientProperty(SELECTION_POPUP, null)
}

fun installTextSelectionMenu(editor: JTextPane, create: () -> JPopupMenu) {
    // A text component fires a caret update on every mouse release, so only a real move closes it.
    var shownCaret: Pair<Int, Int>? = null
    fun open(x: Int, y: Int) {
        if (!editor.isEnabled || !editor.isShowing) return
        // Closes any previous popup first, so each editor stores at most one.
        dismissTextSelectionMenu(editor)
        val popup = create()
        editor.putClientProperty(SELECTION_POPUP, popup)
        editor.requestFocusInWindow()
        // Records dot and mark at opening so the caret listener ignores the update caused by the
        // opening click itself.
        shownCaret = editor.caret.dot to editor.caret.mark
        popup.show(editor, x, y)
    }
    editor.addMouseListener(object : MouseAdapter() {
        private fun openIfTrigger(event: MouseEvent) {
            // Checked on both press and release because platforms differ in which of the two is
            // the popup trigger.
            if (event.isPopupTrigger) {
                open(event.x, event.y)
                event.consume()
            }
        }
        override fun mousePressed(event: MouseEvent) = openIfTrigger(event)
        override fun mouseReleased(event: MouseEvent) = openIfTrigger(event)
    })
    listOf("shift F10", "CONTEXT_MENU").forEach { key ->
        editor.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), "text-selection-menu")
    }
    editor.actionMap.put("text-selection-menu", object : AbstractAction() {
        override fun actionPerformed(event: ActionEvent) {
            // Keyboard invocation: open the menu just below the caret.
            val caret = editor.modelToView2D(editor.caretPosition)?.bounds
            // Falls back to (8, 8) when modelToView2D gives no rectangle.
            open(caret?.x ?: 8, caret?.let { it.y + it.height } ?: 8)
        }
    })
    // Any difference in dot or mark from the recorded pair closes the menu.
    editor.addCaretListener { event -> if (shownCaret != event.dot to event.mark) dismissTextSelectionMenu(editor) }
    editor.document.addDocumentListener(simpleDocumentListener { dismissTextSelectionMenu(editor) })
    editor.addPropertyChangeListener("editable") { dismissTextSelectionMenu(editor) }
    editor.addHierarchyListener { event ->
        if ((event.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong()) != 0L && !editor.isShowing) {
            dismissTextSelectionMenu(editor)
        }
    }
    editor.toolTipText =
        "Выделите текст → правая кнопка мыши → Форматировать · Shift+F10"
}

/**
 * Client property key shared by opening and dismissing, holding the single open popup per editor.
 */
private const val SELECTION_POPUP = "drabenor.text.selectionPopup"
