/*
 * Pairs a frame image with an end time in milliseconds.
 */
package drabenor.windows.swing

import java.awt.image.BufferedImage

data class SoftwareVideoFrame(
  val image: BufferedImage,
  val endMillis: Double,
)
