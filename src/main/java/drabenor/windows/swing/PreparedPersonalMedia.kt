/*
 * Pairs the selected media's metadata with a thumbnail file that may be null.
 */
package drabenor.windows.swing

import java.io.File

internal data class PreparedPersonalMedia(
    val metadata: DesktopSelectedMediaMetadata,
    val thumbnail: File?,
)
