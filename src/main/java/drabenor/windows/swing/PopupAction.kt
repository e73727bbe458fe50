/*
 * Holds one popup entry's label, glyph, optional icon, flags and the callback it runs.
 */
package drabenor.windows.swing

import javax.swing.Icon

data class PopupAction(
    val title: String,
    val glyph: Glyph,
    val destructive: Boolean = false,
    val enabled: Boolean = true,
    val icon: Icon? = null,
    val action: () -> Unit,
)
