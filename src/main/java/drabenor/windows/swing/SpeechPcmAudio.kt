/*
 * Holds raw 16-bit little-endian PCM speech samples together with their sample rate and channel
 * count.
 */
package drabenor.windows.swing

data class SpeechPcmAudio(
    val pcm16LittleEndian: ByteArray,
    val sampleRate: Int,
    val channels: Int)
