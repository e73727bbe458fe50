/*
 * Pairs a participant's image with their id, name and rotation.
 */
package drabenor.windows.calls

import java.awt.image.BufferedImage

data class DesktopConferenceVideoFrame(
    val participantId: String,
    val participantName: String,
    val image: BufferedImage,
    val rotation: Int
)
