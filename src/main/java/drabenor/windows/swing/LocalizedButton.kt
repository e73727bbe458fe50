/*
 * A button that shows the uiText translation of a stored source string. setText records the source
 * before displaying its translation, and refreshTranslation translates that stored source again,
 * reapplying the desktop text font both times.
 */
package drabenor.windows.swing

import javax.swing.Icon
import javax.swing.JButton
import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.applyDesktopTextFont
import drabenor.windows.localization.uiText

/** Button counterpart of [LocalizedLabel]. */
internal class LocalizedButton(source: String, icon: Icon? = null) : JButton(icon), DesktopLocalizableText {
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
        // This calls super.setText directly so that the stored source is not replaced by
        // translated text.
        super.setText(sourceText?.uiText())
        applyDesktopTextFont(this, text)
    }
}
