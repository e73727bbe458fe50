/*
 * Shortcuts for Java callers: uiText translates through DesktopI18n, and markRawText excludes a
 * component's own texts.
 */
@file:JvmName("DesktopI18nKt")

package drabenor.windows.localization

import javax.swing.JComponent

fun uiText(source: String): String = DesktopI18n.text(source)

fun JComponent.markRawText(): JComponent {
    putClientProperty(DesktopI18n.RAW_TEXT_PROPERTY, true)
    return this
}
