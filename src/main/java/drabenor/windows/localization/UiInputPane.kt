/*
 * Builds a localizable input pane that asks for text or a choice from values and keeps what the
 * user entered when its texts are refreshed. The inherited refresh ends in updateUI, which
 * rebuilds the pane's child components. Typed text, its selection and the chosen item are
 * therefore read from the old descendants first and written into the new ones afterwards.
 */
package drabenor.windows.localization

import javax.swing.Icon
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JTextField

/** Input pane that keeps typed text, selection and the chosen value across translation refreshes. */
class UiInputPane(
    message: String,
    messageType: Int,
    inputIcon: Icon?,
    values: Array<Any?>?,
    initialValue: Any?,
    uiChoiceIndices: Set<Int>? = emptySet(),
) : UiMessagePane(message, messageType, JOptionPane.OK_CANCEL_OPTION) {
    /**
     * An empty set leaves choice labels untranslated; null or a non-empty set is handed to the
     * localizing helpers.
     */
    private val uiChoiceIndices = uiChoiceIndices

    init {
        icon = inputIcon
        wantsInput = true
        selectionValues = values
        initialSelectionValue = initialValue
    }

    /**
     * A combo box choice takes precedence over a list choice when both are found. When no old
     * field or choice exists, the new components keep the defaults the rebuild gives them.
     */
    override fun refreshTranslation() {
        val previousComponents = descendants().toList()
        val previousField = previousComponents.filterIsInstance<JTextField>().firstOrNull()
        val previousText = previousField?.text
        val previousSelection = previousField?.let { it.selectionStart to it.selectionEnd }
        val previousChoice = previousComponents.filterIsInstance<JComboBox<*>>().firstOrNull()?.selectedItem
            ?: previousComponents.filterIsInstance<JList<*>>().firstOrNull()?.selectedValue

        super.refreshTranslation()

        val updatedComponents = descendants().toList()
        val updatedField = updatedComponents.filterIsInstance<JTextField>().firstOrNull()
        if (updatedField != null) {
            previousText?.let { updatedField.text = it }
            previousSelection?.let { updatedField.select(it.first, it.second) }
            applyDesktopTextFont(updatedField, updatedField.text)
        }

        val updatedCombo = updatedComponents.filterIsInstance<JComboBox<*>>().firstOrNull()
        if (updatedCombo != null) {
            previousChoice?.let { updatedCombo.selectedItem = it }
            if (uiChoiceIndices == null || uiChoiceIndices.isNotEmpty()) {
                updatedCombo.localizeChoices(uiChoiceIndices)
            }
        }

        val updatedList = updatedComponents.filterIsInstance<JList<*>>().firstOrNull()
        if (updatedList != null) {
            previousChoice?.let { updatedList.setSelectedValue(it, true) }
            if (uiChoiceIndices == null || uiChoiceIndices.isNotEmpty()) {
                updatedList.localizeChoiceList(uiChoiceIndices)
            }
        }
    }
}
