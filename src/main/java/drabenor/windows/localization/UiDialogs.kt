/*
 * Shows modal option, input, message and confirmation dialogs whose panes take their texts from
 * uiText. Each entry point builds a UiMessagePane or UiInputPane and wraps it with
 * createUiMessageDialog. It then focuses the initial value, blocks on setVisible(true) and reads
 * the pane's result, and a finally block disposes the dialog even if reading the result fails.
 * Results follow JOptionPane conventions: a button index, an option constant, or null when there
 * is no input.
 */
package drabenor.windows.localization

import java.awt.Component
import javax.swing.Icon
import javax.swing.JOptionPane

/**
 * Localized replacements for the JOptionPane dialogs.
 *
 * Each call builds one pane from the current UI strings, shows it in its own
 * dialog and disposes that dialog after it closes.
 */
object UiDialogs {

    /**
     * Returns the position of the clicked label in options, for example 1 for the second of
     * ["Yes", "No"]. When the dialog is closed without a choice it returns -1, because indexOf
     * finds no match.
     */
    fun showOptionDialog(
        parent: Component?,
        message: String,
        title: String,
        optionType: Int,
        messageType: Int,
        icon: Icon?,
        options: Array<String>,
        initialValue: String?,
    ): Int {
        // Options and the initial value are translated on every refresh, so pane.options and
        // pane.value both hold translated strings. The index lookup below therefore still lines up
        // with the order the caller gave.
        class TranslatedOptionPane : UiMessagePane(message, messageType, optionType) {
            override fun refreshTranslation() {
                this.options = options.map { uiText(it) }.toTypedArray()
                this.initialValue = initialValue?.let { uiText(it) }
                super.refreshTranslation()
            }
        }

        val pane = TranslatedOptionPane().also { it.icon = icon }
        val dialog = createUiMessageDialog(parent, title, pane)
        try {
            pane.selectInitialValue()
            dialog.isVisible = true
            return pane.options.indexOf(pane.value)
        } finally {
            dialog.dispose()
        }
    }

    fun showInputDialog(parent: Component?, message: String, initialValue: Any?): String? =
        showInputDialog(
            parent,
            message,
            "ПалКонт",
            JOptionPane.QUESTION_MESSAGE,
            null,
            null,
            initialValue,
        ) as? String

    fun showInputDialog(
        parent: Component?,
        message: String,
        title: String,
        messageType: Int,
    ): String? = showInputDialog(parent, message, title, messageType, null, null, null) as? String

    /**
     * Returns null when no input was committed, because inputValue then still holds
     * UNINITIALIZED_VALUE; the two shorter overloads also turn any non-String result into null.
     */
    fun showInputDialog(
        parent: Component?,
        message: String,
        title: String,
        messageType: Int,
        icon: Icon?,
        values: Array<Any?>?,
        initialValue: Any?,
        uiChoiceIndices: Set<Int>? = emptySet(),
    ): Any? {
        val pane = UiInputPane(
            message,
            messageType,
            icon,
            values,
            initialValue,
            uiChoiceIndices,
        )
        val dialog = createUiMessageDialog(parent, title, pane)
        try {
            pane.selectInitialValue()
            dialog.isVisible = true
            return pane.inputValue.takeUnless { it == JOptionPane.UNINITIALIZED_VALUE }
        } finally {
            dialog.dispose()
        }
    }

    fun showMessageDialog(
        parent: Component?,
        message: Any?,
        title: String = "ПалКонт",
        messageType: Int = JOptionPane.INFORMATION_MESSAGE,
    ): Unit = show(parent, message, title, JOptionPane.DEFAULT_OPTION, messageType).let { Unit }

    fun showConfirmDialog(
        parent: Component?,
        message: Any?,
        title: String,
        optionType: Int = JOptionPane.YES_NO_CANCEL_OPTION,
        messageType: Int = JOptionPane.QUESTION_MESSAGE,
    ): Int = show(parent, message, title, optionType, messageType)

    /**
     * Maps a closed window, where value is not an Integer, to CLOSED_OPTION.
     */
    private fun show(
        parent: Component?,
        message: Any?,
        title: String,
        optionType: Int,
        messageType: Int,
    ): Int {
        val pane = UiMessagePane(message, messageType, optionType)
        val dialog = createUiMessageDialog(parent, title, pane)
        try {
            pane.selectInitialValue()
            dialog.isVisible = true
            return pane.value as? Int ?: JOptionPane.CLOSED_OPTION
        } finally {
            dialog.dispose()
        }
    }
}
