/*
 * Provides the language button, the language dialog and the one routine that applies a chosen
 * language. The button implements DesktopLocalizableText, so a language switch can rewrite its
 * label, font and accessible name. Clicking it opens a non-modal dialog holding LanguagePanel. A
 * choice there runs applyDesktopLanguage and then disposes the dialog.
 */
package drabenor.windows.swing

import java.awt.Component
import java.awt.Cursor
import java.awt.Font
import javax.swing.JButton
import javax.swing.SwingConstants
import drabenor.windows.installRussianSwingStrings
import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.DesktopLocalizableText
import drabenor.windows.localization.desktopFontForText

fun languageButton(): JButton {
    lateinit var button: JButton
    button = object : JButton(), DesktopLocalizableText {
        override fun refreshTranslation() {
            text = "${DesktopI18n.text("Язык")} / ${DesktopI18n.language.nativeName}"
            // The font is picked from the finished label, so the native language name is matched
            // with a font for its text.
            font = languageNameFont(text, 14)
            getAccessibleContext().accessibleName = "Language / $text"
        }
    }.apply {
        font = palFont(14, true)
        foreground = PalColors.BLUE
        isContentAreaFilled = false
        isBorderPainted = false
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        horizontalAlignment = SwingConstants.LEADING
        // Fills the label before first display, since the button otherwise starts with no text.
        refreshTranslation()
        addActionListener { showLanguageDialog(this) }
    }
    return button
}

/** Единая точка смены языка: Swing подготовлен, JFrame окон и открытые диалоги перечитывают строки. */
fun applyDesktopLanguage(tag: String) {
    // Selecting first lets the later steps read the new language when they re-read strings.
    DesktopI18n.select(tag)
    installRussianSwingStrings()
    DesktopI18n.localizeAllWindows()
}

fun showLanguageDialog(parent: Component) {
    val shell = secondaryDialog(parent, "Язык ПалКонт", 540, 680, modal = false)
    val panel = LanguagePanel(DesktopI18n.language) { selected ->
        applyDesktopLanguage(selected.tag)
        // Disposing after applying means the dialog is gone once the windows have been
        // relocalized.
        shell.dispose()
    }
    shell.content.add(panel)
    shell.openAfterShown(panel::focusSelection)
}

internal fun languageNameFont(value: String, size: Int): Font {
    val base = palFont(size)
    // Starts from the regular size-specific font and lets desktopFontForText adapt it to the given
    // text.
    return base.desktopFontForText(value)
}
