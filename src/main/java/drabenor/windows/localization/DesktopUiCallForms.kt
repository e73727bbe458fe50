/*
 * Each function only forwards to the same-named counterpart with receiver and argument swapped, so
 * all text, title and font behaviour is decided there and these add none of their own.
 */
package drabenor.windows.localization

import java.awt.Font
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog

// The other call form of the localization helpers: callers use both the extension and the plain
// form. They stand in their own file because both forms in one file clash on the JVM.

fun String.uiText(): String = uiText(this)

fun markRawText(component: JComponent): JComponent = component.markRawText()

internal fun setUiTitle(dialog: JDialog, source: String) = dialog.setUiTitle(source)

internal fun <T> localizeChoices(choices: JComboBox<T>, uiIndices: Set<Int>? = null) = choices.localizeChoices(uiIndices)

internal fun Font.desktopFontForText(text: String): Font = desktopFontForText(this, text)

internal fun JComponent.applyDesktopTextFont(text: String?) = applyDesktopTextFont(this, text)
