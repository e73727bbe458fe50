package drabenor.windows.localization

import java.awt.Font
import javax.swing.JComponent
import javax.swing.text.StyleContext

/**
 * Returns the base font when it can display the text; otherwise the first fallback
 * family that can display all of it, or the base font if none can.
 */
internal fun desktopFontForText(
    base: Font,
    text: String,
): Font {
    // Blank and HTML text keep the base font, because canDisplayUpTo would check the markup tags
    // as well as the visible text.
    if (text.isBlank() || text.startsWith("<html>", ignoreCase = true)) return base
    if (base.canDisplayUpTo(text) == -1) return base
    // Fallback fonts are looked up by family and style only, so a "semibold" face keeps its weight
    // by asking for BOLD.
    val semiBold = base.name.contains("semibold", ignoreCase = true)
    val style = if (semiBold) base.style or Font.BOLD else base.style
    // deriveFont(size2D) restores the fractional size that getFont's integer size drops.
    return sequenceOf("Nirmala UI", Font.DIALOG)
        .map { family ->
            StyleContext
                .getDefaultStyleContext()
                .getFont(family, style, base.size)
                .deriveFont(base.size2D)
        }.firstOrNull { it.canDisplayUpTo(text) == -1 }
        ?: base
}

/** Applies the fallback font, remembering the original font so later calls start from it. */
internal fun applyDesktopTextFont(
    component: JComponent,
    text: String?,
) {
    if (text == null) return
    val currentFont = component.font ?: return
    val lastFont = component.getClientProperty("drabenor.i18n.lastFont") as? Font
    val base =
        if (lastFont == currentFont) {
            component.getClientProperty("drabenor.i18n.baseFont") as? Font ?: currentFont
        } else {
            currentFont
        }
    val targetFont = desktopFontForText(base, text)
    component.putClientProperty("drabenor.i18n.baseFont", base)
    component.putClientProperty("drabenor.i18n.lastFont", targetFont)
    if (currentFont != targetFont) component.font = targetFont
}
