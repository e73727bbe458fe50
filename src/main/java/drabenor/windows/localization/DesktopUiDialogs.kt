/*
 * Helpers for walking component trees and translating lists, standard option-pane button labels
 * and message dialogs. The list helper wraps the cell renderer the same way localizeChoices does
 * for combos, but it sets no orientation and stores no marker.
 */
package drabenor.windows.localization

import java.awt.Component
import java.awt.Container
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer
import javax.swing.UIManager

/**
 * A lazy pre-order walk that yields each component before its children and recurses into every
 * Container.
 */
internal fun Container.descendants(): Sequence<Component> =
    sequence {
        for (component in components) {
            yield(component)
            if (component is Container) {
                yieldAll(component.descendants())
            }
        }
    }

internal fun <T> JList<T>.localizeChoiceList(uiIndices: Set<Int>?) {
    val delegate = cellRenderer
    cellRenderer =
        ListCellRenderer { list, value, index, selected, focus ->
            delegate.getListCellRendererComponent(list, value, index, selected, focus).also { rendered ->
                if (rendered is JLabel) {
                    if (uiIndices == null || index in uiIndices) rendered.text = rendered.text?.let(::uiText)
                    rendered.markRawText()
                    applyDesktopTextFont(rendered, rendered.text)
                }
            }
        }
}

/**
 * Translations are stored as fixed values in UIManager, so a later language change needs another
 * call.
 */
internal fun installUiOptionStrings() {
    mapOf(
        "OptionPane.yesButtonText" to "Да",
        "OptionPane.noButtonText" to "Нет",
        "OptionPane.okButtonText" to "ОК",
        "OptionPane.cancelButtonText" to "Отмена",
    ).forEach { (key, russian) -> UIManager.put(key, uiText(russian)) }
}

/**
 * The title is set translated, then recorded with its source by setUiTitle, and only then is the
 * dialog's component tree localized.
 */
internal fun createUiMessageDialog(parent: Component?, title: String, pane: UiMessagePane): JDialog {
    val dialog = pane.createDialog(parent, uiText(title))
    dialog.setUiTitle(title)
    DesktopI18n.localize(dialog)
    return dialog
}
