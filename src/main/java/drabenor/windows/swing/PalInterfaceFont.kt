/*
 * Copies an existing Font and keeps a separate requested-bold flag with it.
 */
package drabenor.windows.swing

import java.awt.Font

/**
 * requestedBold does not change the style copied from base.
 */
internal class PalInterfaceFont(
    base: Font,
    val requestedBold: Boolean
) : Font(base)
