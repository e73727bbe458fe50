package drabenor.windows.swing

import java.awt.Color

/**
 * Immutable colour roles used by the Windows client.
 */
data class DesktopPaletteSnapshot(
    val background: Color,
    val surface: Color,
    val chatBackground: Color,
    val ink: Color,
    val muted: Color,
    val deepBlue: Color,
)
