/*
 * A viewport that paints the shared page background; simple scroll mode repaints everything on
 * each scroll instead of blitting.
 */
package drabenor.windows.swing

import java.awt.Graphics
import javax.swing.JViewport

internal class ChatBackgroundViewport : JViewport() {
    init {
        isOpaque = true
        background = PalColors.CHAT_BACKGROUND
        scrollMode = SIMPLE_SCROLL_MODE
    }

    override fun paintComponent(graphics: Graphics) {
        PalPageBackground.paint(graphics, width, height, background)
    }
}
