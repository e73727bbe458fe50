/*
 * Face position, width and rotation as floats; mouth, smile and blink default to 0.
 */
package drabenor.windows.model

data class PalFacePose(
    val x: Float,
    val y: Float,
    val width: Float,
    val rotation: Float,
    val mouth: Float = 0f,
    val smile: Float = 0f,
    val blink: Float = 0f
)
