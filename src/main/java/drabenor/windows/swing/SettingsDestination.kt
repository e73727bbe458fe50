package drabenor.windows.swing

import javax.swing.JPanel

/**
 * One settings page, with the panel it shows and how it is labelled and grouped.
 */
private data class SettingsDestination(
    val key: String,
    val title: String,
    val subtitle: String,
    val glyph: Glyph,
    val group: String,
    val content: JPanel,
)
