/*
 * Pairs an animation identifier with the title shown for it.
 */
package drabenor.windows.swing

internal data class PalSendAnimationOption(
    val id: String,
    val title: String,
)
