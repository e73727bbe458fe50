/*
 * Holds a reaction's key, title, art and half-point score, formatted as signed points.
 */
package drabenor.windows.swing

data class PalSquadReaction(val key: String, val title: String, val halfPoints: Int, val art: String) {
    val pointsLabel: String get() = (if (halfPoints > 0) "+" else "") + if (halfPoints % 2 == 0) (halfPoints / 2).toString() else (halfPoints / 2.0).toString().replace('.', ',')
}
