/*
 * Stores a top or bottom button role on Swing components as a client property and derives button
 * colors from the shared DesktopAppearanceSettings. useAppearanceButtonRole passes the role down
 * the component tree and to children added later, and refreshes each button it reaches. The
 * refresh fills top buttons and sets their foreground through appearanceButtonColor. Other helpers
 * normalize hex color strings.
 */
package drabenor.windows.swing

import java.awt.Color
import java.util.Locale
import javax.swing.AbstractButton
import javax.swing.JComponent

private const val BUTTON_ROLE = "drabenor.appearance.buttonRole"

internal fun JComponent.useAppearanceButtonRole(role: AppearanceButtonRole) {
    // bound records whether a role was already set, so the container listener is added only once
    // even when the role is reassigned.
    val bound = getClientProperty(BUTTON_ROLE) != null
    putClientProperty(BUTTON_ROLE, role)
    if (this is AbstractButton) refreshAppearanceButton(this)
    components.filterIsInstance<JComponent>().forEach { it.useAppearanceButtonRole(role) }
    if (!bound) {
        // Children added later inherit the role currently stored on this component.
        addContainerListener(object : java.awt.event.ContainerAdapter() {
            override fun componentAdded(e: java.awt.event.ContainerEvent) {
                (e.child as? JComponent)?.useAppearanceButtonRole(getClientProperty(BUTTON_ROLE) as AppearanceButtonRole)
            }
        })
    }
}

internal fun appearanceButtonColor(component: java.awt.Component?): Color? {
    val button = component as? javax.swing.AbstractButton ?: return null
    return when (button.getClientProperty(BUTTON_ROLE)) {
        // Filled top buttons get contrasting text because their background is the top color
        // itself, while unfilled ones use that color as text.
        AppearanceButtonRole.TOP -> if (button.getClientProperty("drabenor.appearance.filledButton") == true) {
            contrastText(DesktopAppearanceSettings.topButtonColor)
        } else DesktopAppearanceSettings.topButtonColor
        AppearanceButtonRole.BOTTOM -> DesktopAppearanceSettings.bottomButtonColor
        else -> null
    }
}

internal fun refreshAppearanceButton(button: javax.swing.AbstractButton) {
    // A top button counts as filled if its background is still the default blue or it was marked
    // earlier, so later refreshes still find it after it is recolored.
    if (button.getClientProperty(BUTTON_ROLE) == AppearanceButtonRole.TOP && button.isContentAreaFilled &&
        (button.background == PalColors.BLUE || button.getClientProperty("drabenor.appearance.filledButton") == true)
    ) {
        button.putClientProperty("drabenor.appearance.filledButton", true)
        button.background = DesktopAppearanceSettings.topButtonColor
    }
    val color = appearanceButtonColor(button) ?: return
    button.foreground = color
}

// Picks dark or white text depending on the relative luminance of the background.
private fun contrastText(color: Color): Color {
    val luminance = 0.2126 * color.red + 0.7152 * color.green + 0.0722 * color.blue
    // Example: white gives 255, which is above 148, so it gets dark text, while pure blue gives
    // about 18, so it gets white.
    return if (luminance > 148) Color(0x172033) else Color.WHITE
}

/**
 * Example: " #a1b2c3 " becomes "#A1B2C3", while "a1b2c3" without the hash gives null.
 */
internal fun normalizedAppearanceColor(value: String): String? =
    value.trim().uppercase(Locale.ROOT).takeIf { it.matches(Regex("#[0-9A-F]{6}")) }

/**
 * Keeps input order, drops invalid entries, duplicates and built-in palette colors, then caps the
 * result at 12.
 */
internal fun normalizeFormattingPalette(values: List<String>, palette: FormattingPalette): List<String> =
    values.mapNotNull(::normalizedAppearanceColor).distinct()
        .filterNot { it in palette.builtIn }
        .take(12)

internal fun appearanceColorHex(value: Color): String = "#%02X%02X%02X".format(value.red, value.green, value.blue)
