/*
 * Describes a mask image by file and size, with defaults for anchor, jaw, intensity and glitch.
 */
package drabenor.windows.model

data class PalMaskArtwork(
    val file: String,
    val width: Float,
    val height: Float,
    val anchorX: Float = 0.5f,
    val anchorY: Float = 0.72f,
    val jawSplit: Float = 0f,
    val jawTravel: Float = 0f,
    val maskIntensity: Float = 1f,
    val mechaGlitch: Float = 0f,
)
