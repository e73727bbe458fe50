/*
 * Shared colour constants for the video effects overlay's text and icons.
 */
package drabenor.windows.swing

import java.awt.Color

object VideoEffectsColors {
  val TEXT = Color.WHITE
  val MUTED = Color(212, 226, 244)
  val ACCENT = Color(140, 199, 255)
}
