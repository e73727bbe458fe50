/*
 * Recognises Ogg/Opus files by sniffing their header and decodes the whole stream into interleaved
 * 16-bit little-endian PCM at 48 kHz. Decoding drops the encoder pre-skip at the start and trims
 * trailing padding using the last granule position. It refuses to produce more than a byte limit
 * of output. resamplePcmForSpeed then takes that PCM buffer and shortens it for faster playback
 * using linear interpolation.
 */
package drabenor.windows.swing

import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import org.gagravarr.opus.OpusFile

private const val OPUS_SAMPLE_RATE = 48_000

/**
 * The longest Opus frame is 120 ms, which is 5760 samples per channel at 48 kHz.
 */
private const val MAX_OPUS_FRAME_SAMPLES = 120 * OPUS_SAMPLE_RATE / 1_000

private const val PCM_BYTES_PER_SAMPLE = 2L

/**
 * 192 MiB holds about 17 minutes of stereo PCM at 192,000 bytes per second.
 */
private const val MAX_DECODED_PCM_BYTES = 192 * 1024 * 1024

private val OGG_MAGIC = byteArrayOf(0x4F, 0x67, 0x67, 0x53)

private val OPUS_HEAD = "OpusHead".encodeToByteArray()

internal fun isOggOpusFile(file: File): Boolean {
    if (!file.isFile || file.length() < 32) return false
    val header = ByteArray(512)
    // Only one read is made, which may return fewer than 512 bytes. An I/O failure becomes -1, so
    // the check fails instead of throwing.
    val read = try {
        file.inputStream().buffered().use { it.read(header) }
    } catch (_: Throwable) {
        -1
    }
    // The file must start with the Ogg page magic and contain the OpusHead marker somewhere within
    // the bytes actually read.
    return read >= 8 && header.copyOfRange(0, 4).contentEquals(OGG_MAGIC) &&
            indexOfSequence(header, OPUS_HEAD, read) >= 0
}

internal fun decodeOggOpus(file: File, maxPcmBytes: Int = MAX_DECODED_PCM_BYTES): DecodedOpusAudio {
    require(maxPcmBytes > 0) { "Некорректный предел декодирования" }
    require(isOggOpusFile(file)) { "Файл не является Ogg/Opus" }
    return OpusFile(file).use { opusFile ->
        val info = opusFile.info
        val channels = info.numChannels
        require(channels in 1..2) { "Неподдерживаемое число каналов Opus: $channels" }
        val decoder = OpusDecoder(OPUS_SAMPLE_RATE, channels).apply {
            gain = info.outputGain
        }
        // The initial capacity is a guess of eight times the file size, at least 4096 and never
        // above the limit. For example, a 100 KB file starts with 800 KB.
        val output = ByteArrayOutputStream(
            minOf(maxPcmBytes.toLong(), maxOf(4096L, file.length() * 8)).toInt(),
        )
        // Pre-skip counts frames at the stream start that must be discarded. It may span more than
        // one packet.
        var remainingPreSkip = info.preSkip.coerceAtLeast(0)
        var finalGranule = -1L
        var packet = opusFile.nextAudioPacket
        while (packet != null) {
            val encoded = packet.data
            if (encoded.isNotEmpty()) {
                val pcm = ShortArray(MAX_OPUS_FRAME_SAMPLES * channels)
                val decodedFrames = decoder.decode(
                    encoded,
                    0,
                    encoded.size,
                    pcm,
                    0,
                    MAX_OPUS_FRAME_SAMPLES,
                    false,
                )
                require(decodedFrames >= 0) { "Не удалось декодировать пакет Opus" }
                // Example: with a pre-skip of 312 and a first packet of 960 stereo frames, 312
                // frames are dropped, firstSample becomes 624, and 1296 samples are kept.
                val skippedFrames = minOf(remainingPreSkip, decodedFrames)
                remainingPreSkip -= skippedFrames
                val firstSample = skippedFrames * channels
                val sampleCount = (decodedFrames - skippedFrames) * channels
                val addedBytes = sampleCount * PCM_BYTES_PER_SAMPLE
                // The limit is checked before writing, so the output buffer never grows past
                // maxPcmBytes.
                require(
                    output.size() + addedBytes <= maxPcmBytes,
                ) { "Голосовое сообщение слишком велико для безопасного декодирования" }
                for (index in firstSample until firstSample + sampleCount) {
                    val sample = pcm[index].toInt()
                    output.write(sample and 0xFF)
                    output.write((sample ushr 8) and 0xFF)
                }
                // The last non-negative granule marks the true end of the audio, including the
                // pre-skip.
                if (packet.granulePosition >= 0) {
                    finalGranule = packet.granulePosition
                }
            }
            packet = opusFile.nextAudioPacket
        }
        val decodedBytes = output.toByteArray()
        // If no granule was seen, finalGranule stays -1 and expected becomes 0, which disables
        // trimming. Example: granule 48,312 with pre-skip 312 gives 48,000 frames, or 96,000 bytes
        // for mono.
        val expectedFrames = (finalGranule - info.preSkip).coerceAtLeast(0)
        val expectedBytes = expectedFrames * channels * 2L
        // The buffer is only trimmed when the expected size is positive and shorter than the
        // decoded size; it is never padded.
        val pcm = if (expectedBytes in 1..<decodedBytes.size.toLong()) {
            decodedBytes.copyOf(expectedBytes.toInt())
        } else {
            decodedBytes
        }
        require(pcm.isNotEmpty()) { "В Ogg/Opus нет звуковых данных" }
        DecodedOpusAudio(pcm16LittleEndian = pcm, sampleRate = OPUS_SAMPLE_RATE, channels = channels)
    }
}

internal fun resamplePcmForSpeed(
    pcm16LittleEndian: ByteArray,
    channels: Int,
    speed: Double,
): ByteArray {
    require(channels in 1..2) { "Некорректное число аудиоканалов" }
    require(speed in 1.0..2.0) { "Неподдерживаемая скорость воспроизведения" }
    val bytesPerFrame = channels * 2
    require(pcm16LittleEndian.size % bytesPerFrame == 0) { "Повреждённый PCM-буфер" }
    // At speed 1.0, or with an empty buffer, the same array instance is returned.
    if (speed == 1.0 || pcm16LittleEndian.isEmpty()) return pcm16LittleEndian
    val sourceFrames = pcm16LittleEndian.size / bytesPerFrame
    // Example: 1000 frames at speed 1.5 produce ceil(666.67) = 667 output frames.
    val outputFrames = ceil(sourceFrames / speed).toInt().coerceAtLeast(1)
    val output = ByteArray(outputFrames * bytesPerFrame)
    // Combines the two bytes little-endian, and the toShort step restores the sign.
    fun sample(frame: Int, channel: Int): Int {
        val offset = (frame * channels + channel) * 2
        return (
            (pcm16LittleEndian[offset].toInt() and 0xFF) or
                    (pcm16LittleEndian[offset + 1].toInt() shl 8)
            ).toShort().toInt()
    }
    repeat(outputFrames) { outputFrame ->
        val sourcePosition = (outputFrame * speed).coerceAtMost((sourceFrames - 1).toDouble())
        val leftFrame = floor(sourcePosition).toInt()
        val rightFrame = (leftFrame + 1).coerceAtMost(sourceFrames - 1)
        val fraction = sourcePosition - leftFrame
        repeat(channels) { channel ->
            val interpolated = sample(leftFrame, channel) * (1.0 - fraction) +
                    sample(rightFrame, channel) * fraction
            // Rounding can overshoot the 16-bit range slightly, so the value is clamped before
            // splitting it back into bytes.
            val value = interpolated.roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            val offset = (outputFrame * channels + channel) * 2
            output[offset] = (value and 0xFF).toByte()
            output[offset + 1] = ((value ushr 8) and 0xFF).toByte()
        }
    }
    return output
}

/**
 * Searches only the first length bytes of haystack. When length is shorter than needle the range
 * is empty, and the result is -1.
 */
private fun indexOfSequence(haystack: ByteArray, needle: ByteArray, length: Int): Int {
    if (needle.isEmpty()) return 0
    for (start in 0..minOf(length, haystack.size) - needle.size) {
        var matches = true
        needle.indices.forEach { offset ->
            if (haystack[start + offset] != needle[offset]) {
                matches = false
                return@forEach
            }
        }
        if (matches) return start
    }
    return -1
}
