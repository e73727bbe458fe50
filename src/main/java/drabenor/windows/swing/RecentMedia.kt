package drabenor.windows.swing

import java.awt.image.BufferedImage
import java.io.File

/**
 * Pairs a recent media file with its thumbnail, which may be null.
 */
internal data class RecentMedia(val file: File, val thumbnail: BufferedImage?)
