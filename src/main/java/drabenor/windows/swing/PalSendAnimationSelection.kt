/*
 * Identifies a send animation by id plus an optional file, and names it, falling back to the first
 * known animation's title.
 */
package drabenor.windows.swing

import java.io.File

data class PalSendAnimationSelection(
    val id: String = "dove",
    val customFile: File? = null,
) {
    val title: String
        get() = when (id) {
            "custom" -> "Своя анимация"
            else -> palSendAnimations.firstOrNull { it.id == id }?.title ?: palSendAnimations.first().title
        }
}
