package drabenor.windows.localization

import javax.swing.JOptionPane

/** JOptionPane whose message is re-read from the current UI strings on each translation refresh. */
open class UiMessagePane(
    private val source: Any?,
    messageType: Int,
    optionType: Int,
) : JOptionPane(if (source is String) uiText(source) else source, messageType, optionType), DesktopLocalizableText {

    override fun refreshTranslation() {
        installUiOptionStrings()
        // Translating from the kept source string avoids translating already translated text.
        // Other message types pass through unchanged.
        message = if (source is String) uiText(source) else source
        updateUI()
    }
}
