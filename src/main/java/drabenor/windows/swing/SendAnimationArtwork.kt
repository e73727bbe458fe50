package drabenor.windows.swing

import java.awt.image.BufferedImage

/**
 * Equality compares the images by reference, since BufferedImage keeps identity equals.
 */
data class SendAnimationArtwork(
    val idle: BufferedImage,
    val frames: List<BufferedImage>,
    val delays: List<Int>,
)
