/*
 * A text area that keeps the untranslated source given to setText and displays its uiText
 * translation. refreshTranslation re-translates that source, and every text change reapplies the
 * desktop text font.
 */
package drabenor.windows.swing

import javax.swing.JTextArea
import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.applyDesktopTextFont
import drabenor.windows.localization.uiText

/** Text area counterpart of [LocalizedLabel]. */
internal class LocalizedTextArea(source: String, rows: Int) : JTextArea(rows, 1), DesktopLocalizableText {
    private var sourceText: String? = null

    init {
        text = source
    }

    override fun setText(value: String?) {
        sourceText = value
        super.setText(value?.uiText())
        applyDesktopTextFont(this, text)
    }

    override fun refreshTranslation() {
        // This goes straight to super.setText, so refreshing never overwrites the stored source
        // with its own translation.
        super.setText(sourceText?.uiText())
        applyDesktopTextFont(this, text)
    }
}
