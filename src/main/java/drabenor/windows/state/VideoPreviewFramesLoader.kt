/*
 * Binds one video file to readVideoPreviewFrames as a suspending callable that returns the preview
 * frames.
 */
package drabenor.windows.state

import java.awt.image.BufferedImage
import java.io.File

import drabenor.windows.swing.readVideoPreviewFrames

internal class VideoPreviewFramesLoader(private val file: File) {
    suspend operator fun invoke(): List<BufferedImage> = readVideoPreviewFrames(file)
}
