/*
 * Immutable value pairing one video image with its participant, track and rotation.
 */
package drabenor.windows.live

import java.awt.image.BufferedImage

data class PalNativeRoomVideoFrame(
    val participantId: String,
    val participantName: String,
    val trackId: String,
    val image: BufferedImage,
    val rotation: Int
)
