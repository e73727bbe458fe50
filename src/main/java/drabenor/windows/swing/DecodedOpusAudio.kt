/*
 * Holds decoded 16-bit little-endian PCM and derives its frame count and duration from the byte
 * size.
 */
package drabenor.windows.swing

data class DecodedOpusAudio(
    val pcm16LittleEndian: ByteArray,
    val sampleRate: Int,
    val channels: Int,
) {
    val frameCount: Long
        get() = pcm16LittleEndian.size / (channels.toLong() * 2L)

    val durationMillis: Double
        get() = frameCount * 1000.0 / sampleRate.toDouble()
}
