/*
 * Supports copying and quoting parts of a rendered chat message. messagePlainText rebuilds source
 * text from the component, swapping embedded emoji objects for the text stored in their
 * attributes. The copy handler and the fragment popup are installed only when this rebuilt text
 * equals the message text. Each later action checks again that the component is current and
 * enabled, shows the same document and text, and keeps the same selection, so changed content is
 * not copied or quoted.
 */
package drabenor.windows.swing

import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.TransferHandler
import javax.swing.text.Document
import javax.swing.text.JTextComponent
import javax.swing.text.StyledDocument
import drabenor.windows.localization.uiText
import drabenor.windows.model.PalMessage
import drabenor.windows.model.canCopyMessage
import drabenor.windows.model.canSelectMessage

/**
 * end is exclusive, and the defaults read the whole document. For example, a selection from 3 to 8
 * reads 5 characters starting at offset 3.
 */
fun messagePlainText(text: JTextComponent, start: Int = 0, end: Int = text.document.length): String {
    val document = text.document
    val value = document.getText(start, end - start)
    // Embedded emoji glyphs are replaced by the source text stored in their attributes.
    if (document is StyledDocument && '\uFFFC' in value) {
        return buildString {
            value.forEachIndexed { index, character ->
                val source = if (character == '\uFFFC') document
                    .getCharacterElement(start + index)
                    .attributes
                    .getAttribute("drabenor.emoji.sourceText") as? String else null
                if (source != null) append(source) else append(character)
            }
        }
    }
    return value
}

fun selectedMessageText(text: JTextComponent): String =
    messagePlainText(text, text.selectionStart, text.selectionEnd)

fun installMessageTextCopy(
    text: JTextComponent,
    message: PalMessage,
    isCurrent: () -> Boolean,
) {
    if (!canCopyMessage(message)) {
        // Clearing the handler turns off copying for messages that may not be copied.
        text.transferHandler = null
        return
    }
    // When the shown text differs from the message text, whatever handler is already installed is
    // left in place.
    if (messagePlainText(text) != message.text) return
    text.transferHandler = object : TransferHandler() {
        override fun getSourceActions(c: JComponent): Int = COPY

        override fun createTransferable(c: JComponent): Transferable? =
            if (isCurrent() && text.isEnabled && messagePlainText(text) == message.text &&
                text.selectionStart < text.selectionEnd
            ) StringSelection(selectedMessageText(text)) else null
    }
}

fun createMessageFragmentMenu(
    text: JTextComponent,
    message: PalMessage,
    isCurrent: () -> Boolean,
    quoteActions: (quotedText: String) -> List<PopupAction>,
): JPopupMenu? {
    if (!canCopyMessage(message) || !canSelectMessage(message)) return null
    val componentDocument = text.document
    val sourceText = messagePlainText(text)
    // A blank or empty selection produces no menu.
    val fragment = selectedMessageText(text).takeIf { it.isNotBlank() } ?: return null
    // The menu and its callbacks require the shown text to match the message exactly.
    if (sourceText != message.text) return null
    val start = text.selectionStart
    val end = text.selectionEnd
    // The document, text and selection bounds captured here are checked again when each item is
    // clicked, because the menu can be used after the component has changed.
    if (!text.isStillCurrent(isCurrent, componentDocument, sourceText, start, end)) return null
    fun item(
        title: String,
        key: String,
        action: () -> Unit,
    ): JMenuItem = JMenuItem(uiText(title)).apply {
        name = key
        font = palFont(13)
        addActionListener {
            if (text.isStillCurrent(isCurrent, componentDocument, sourceText, start, end)) action()
        }
    }
    return JPopupMenu().apply {
        name = "message.fragment.selection"
        border = lineBorder(PalColors.LINE, 12)
        add(item("Копировать", "fragment.copy") { text.copy() })
        // Every quote action receives the selected fragment. Disabled actions are still added,
        // shown greyed out.
        quoteActions(fragment).forEach { action ->
            add(item(action.title, "fragment.quote") { action.action() }.apply { isEnabled = action.enabled })
        }
        add(item("Выделить всё", "fragment.selectAll") {
            text.requestFocusInWindow()
            text.selectAll()
        })
    }
}

/**
 * The document is compared by identity, so a replaced document fails the check even when its text
 * is equal.
 */
private fun JTextComponent.isStillCurrent(
    isCurrent: () -> Boolean,
    componentDocument: Document,
    sourceText: String,
    start: Int,
    end: Int,
): Boolean = isCurrent() && isEnabled &&
    document === componentDocument &&
    messagePlainText(this) == sourceText &&
    selectionStart == start &&
    selectionEnd == end
