/*
 * Holds one chunk of a participant's 16-bit PCM audio and its format.
 */
package drabenor.windows.live

data class PalNativeRoomAudioFrame(
    val participantId: String,
    val participantName: String,
    val trackId: String,
    val pcm16: ByteArray,
    val sampleRate: Int,
    val channels: Int,
    val frames: Int,
)
