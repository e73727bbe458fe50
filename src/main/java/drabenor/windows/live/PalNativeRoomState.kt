/*
 * Immutable value holding a room's connection label and its microphone, camera and
 * background-audio flags.
 */
package drabenor.windows.live

data class PalNativeRoomState(
    val connection: String,
    val microphone: Boolean,
    val camera: Boolean,
    val backgroundAudio: Boolean
)
