/*
 * Carries a pixel array together with its width and height.
 */
package drabenor.windows.model

internal data class PalUprightPixels(val pixels: IntArray, val width: Int, val height: Int)
