/*
 * Holds the saved PNG file and its scaled-down preview image.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File

data class ClipboardImageAttachment(
    val file: File,
    val preview: BufferedImage,
)
