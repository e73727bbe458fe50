package drabenor.windows.swing

import javax.swing.JTextField

import drabenor.windows.localization.DesktopI18n
import drabenor.windows.localization.DesktopLocalizableText

/** Поле почты для кассового чека с локализуемым доступным именем. */
internal class TariffEmailField : JTextField(), DesktopLocalizableText {
    override fun refreshTranslation() {
        // Only the accessible name is translated, so screen readers announce the field in the
        // current language.
        getAccessibleContext().accessibleName =
            DesktopI18n.text("Почта для кассового чека")
    }
}
