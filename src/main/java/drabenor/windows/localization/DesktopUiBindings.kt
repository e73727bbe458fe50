/*
 * Hooks Swing combo boxes and dialog titles into translation. localizeChoices wraps the combo's
 * existing renderer so each shown label gets translated text, a font that can display it, and the
 * combo's orientation. It also stores a marker, the index set and a text function in client
 * properties. refreshLocalizedChoiceFont later reads that function to pick one font for the whole
 * list. setUiTitle records the source title and its translation on the root pane.
 */
package drabenor.windows.localization

import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.ListCellRenderer

/** Translates rendered choices; uiIndices limits which items are translated, displayText overrides the label. */
internal fun <T> JComboBox<T>.localizeChoices(
    uiIndices: Set<Int>? = null,
    displayText: ((T, Int) -> String)? = null,
) = apply {
    // The marker set below makes repeat calls do nothing, so the renderer is never wrapped twice.
    if (getClientProperty("drabenor.i18n.choices") == true) return@apply
    val delegate = renderer
    renderer =
        ListCellRenderer { list, value, index, selected, focus ->
            delegate.getListCellRendererComponent(list, value, index, selected, focus).also { rendered ->
                if (rendered is JLabel) {
                    // Index -1 means the closed combo's own display, so the selected item's index
                    // stands in.
                    val choiceIndex = if (index >= 0) index else this.selectedIndex
                    // displayText applies only to a real item. With nothing selected the index is
                    // -1, so the label's existing text is translated instead.
                    if (displayText != null && choiceIndex in 0 until itemCount) {
                        rendered.text = displayText(getItemAt(choiceIndex), choiceIndex)
                    } else if (uiIndices == null || choiceIndex in uiIndices) {
                        rendered.text = rendered.text?.let(DesktopI18n::text)
                    }
                    rendered.markRawText()
                    applyDesktopTextFont(rendered, rendered.text)
                    rendered.componentOrientation = componentOrientation
                }
            }
        }
    putClientProperty("drabenor.i18n.choices", true)
    putClientProperty("drabenor.i18n.choiceIndices", uiIndices)
    // Builds the same text as the renderer, but from the model instead of a rendered label.
    val currentText = { index: Int ->
        val item = getItemAt(index)
        displayText?.invoke(item, index) ?: run {
            val value = item?.toString().orEmpty()
            if (uiIndices == null || index in uiIndices) DesktopI18n.text(value) else value
        }
    }
    putClientProperty("drabenor.i18n.choiceText", currentText)
    refreshLocalizedChoiceFont(this)
}

internal fun refreshLocalizedChoiceFont(choices: JComboBox<*>) {
    // Returns without change when localizeChoices was never called on this combo.
    val currentText = choices.getClientProperty("drabenor.i18n.choiceText") as? ((Int) -> String) ?: return
    // Joining every item with newlines makes the chosen font cover all choices, not only the
    // selected one.
    applyDesktopTextFont(choices, (0 until choices.itemCount).joinToString("\n") { currentText(it) })
}
internal fun JDialog.setUiTitle(source: String) {
    val key = "drabenor.i18n.source.window"
    val translated = DesktopI18n.text(source)
    // Keeps the untranslated source next to what was shown.
    rootPane.putClientProperty(key, source)
    rootPane.putClientProperty("$key.rendered", translated)
    title = translated
}
