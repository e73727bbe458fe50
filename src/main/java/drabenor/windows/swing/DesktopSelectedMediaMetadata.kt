/*
 * Holds the title, artist and duration in whole seconds of a chosen media item.
 */
package drabenor.windows.swing

data class DesktopSelectedMediaMetadata(
    val title: String,
    val artist: String,
    val durationSeconds: Int,
)
