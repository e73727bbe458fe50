/*
 * Turns on a text field's clear button through a client property and labels that button, labelling
 * it again after every UI change.
 */
package drabenor.windows.swing

import javax.swing.JComponent
import javax.swing.JTextField

/**
 * Включает встроенную кнопку очистки и сохраняет ее доступные подсказки при смене
 * look-and-feel.
 */
fun JTextField.enableSearchClearButton() {
    putClientProperty("JTextField.showClearButton", true)
    describeClearButton(this)
    // A new UI may rebuild the button, which would drop its tooltip and accessible name.
    addPropertyChangeListener("UI") { describeClearButton(this) }
}

private fun describeClearButton(textField: JTextField) {
    val button = textField.components.filterIsInstance<JComponent>().firstOrNull {
        it.name == "TextField.clearButton"
    }
    if (button != null) {
        button.toolTipText = "Очистить поиск"
        button.accessibleContext.accessibleName = "Очистить поиск"
    }
}
