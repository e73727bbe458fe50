/*
 * A JPanel with the theme background colour that, when artworkEnabled is set, paints the shared
 * page background image over its normal fill, with its own background as the fallback colour.
 */
package drabenor.windows.swing

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.LayoutManager
import javax.swing.JPanel

class PalPageBackgroundPanel(
    layout: LayoutManager = BorderLayout(),
    val artworkEnabled: Boolean = true,
) : JPanel(layout) {
    init {
        background = PalColors.BACKGROUND
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        if (artworkEnabled) {
            PalPageBackground.paint(graphics, width, height, background)
        }
    }
}
