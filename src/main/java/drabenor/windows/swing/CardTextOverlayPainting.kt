/*
 * Draws each non-blank text overlay with a drop shadow, placing it from normalized 0–1
 * coordinates.
 */
package drabenor.windows.swing

import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import drabenor.windows.model.PalCardTextOverlay

internal fun paintCardTextOverlays(
    g: Graphics2D,
    overlayItems: List<PalCardTextOverlay>,
    width: Int,
    height: Int,
) {
    for (overlay in overlayItems) {
        val text = overlay.text.trim().takeIf { it.isNotBlank() } ?: continue
        val scale = overlay.scale.coerceIn(0.65f, 3f)
        // A scale of 2 gives a 28pt font.
        val fontSize = (14f * scale).toInt().coerceIn(10, 48)
        g.font = Font(overlay.fontFamily.ifBlank { "Segoe UI" }, Font.BOLD, fontSize)
        val x = (overlay.x.coerceIn(0f, 1f) * width).toInt()
        // Raising y to at least the font size keeps the text's top inside the card.
        val y = (overlay.y.coerceIn(0f, 1f) * height).toInt().coerceAtLeast(fontSize)
        g.color = Color(0, 0, 0, 145)
        g.drawString(text, x + 1, y + 1)
        // An unparsable color string falls back to white.
        g.color = runCatching { Color.decode(overlay.color) }.getOrNull() ?: Color.WHITE
        g.drawString(text, x, y)
    }
}
