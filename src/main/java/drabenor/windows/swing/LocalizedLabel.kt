/*
 * setText stores the untranslated source and shows its uiText translation. refreshTranslation
 * re-translates the stored source, and both paths reapply the desktop text font for the displayed
 * text.
 */
package drabenor.windows.swing

import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.applyDesktopTextFont
import drabenor.windows.localization.uiText

/**
 * An [InkSafeLabel] that keeps its untranslated source text and translates it again on
 * [refreshTranslation].
 */
internal class LocalizedLabel(source: String) : InkSafeLabel(), DesktopLocalizableText {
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
        // This bypasses the override so that sourceText keeps the original string and not the
        // translation just shown.
        super.setText(sourceText?.uiText())
        applyDesktopTextFont(this, text)
    }
}
