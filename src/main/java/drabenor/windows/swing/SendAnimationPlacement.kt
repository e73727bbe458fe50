/*
 * Holds a rectangle as float left, top, width and height.
 */
package drabenor.windows.swing

data class SendAnimationPlacement(
  val left: Float,
  val top: Float,
  val width: Float,
  val height: Float,
)
