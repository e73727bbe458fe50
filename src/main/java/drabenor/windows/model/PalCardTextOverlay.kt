/*
 * Describes one text label with an id, position, colour string, font family and scale; only id and
 * text have no default.
 */
package drabenor.windows.model

data class PalCardTextOverlay(
    val id: String,
    val text: String,
    val x: Float = 0.08f,
    val y: Float = 0.72f,
    val color: String = "#FFFFFF",
    val fontFamily: String = "sans",
    val scale: Float = 1f
)
