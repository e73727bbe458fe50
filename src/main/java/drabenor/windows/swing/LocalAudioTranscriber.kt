/*
 * Decodes an audio file into 16-bit little-endian PCM and runs it through an offline Vosk
 * recognizer to produce one transcript string. decodeForSpeech sends files that isOggOpusFile
 * accepts to decodeOggOpus, and picks a decoder by extension for the rest: jcodec for MP4-family
 * AAC and raw ADTS AAC, JLayer for MP3, and Java Sound for anything else. Each decoder returns the
 * PCM bytes with their sample rate and channel count. transcribePcm converts that audio to 16 kHz
 * mono, feeds it to the recognizer in fixed chunks and joins the non-blank texts. A bounded LRU
 * map, guarded by the object's monitor, stores and looks up finished transcripts under
 * caller-chosen keys; the transcription path itself never touches it.
 */
package drabenor.windows.swing

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.Charset
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import org.jcodec.codecs.aac.AACDecoder
import org.jcodec.codecs.aac.ADTSParser
import org.jcodec.common.Codec
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.AudioBuffer
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import drabenor.windows.calls.BundledRussianSpeechModel
import drabenor.windows.calls.DesktopCallSafety

/**
 * Полностью локальная расшифровка аудио. Поддерживаемые форматы
 * приводятся к моно 16 кГц PCM, после чего распознаются включённой русской
 * офлайн-моделью Vosk.
 */
object LocalAudioTranscriber {
    /**
     * The third constructor argument true makes the map access-ordered, so every get or put moves
     * the entry to the end. removeEldestEntry then evicts the least recently used entry. For
     * example, inserting a 65th key drops the one that has gone longest without being read or
     * written.
     */
    private val transcriptCache = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 64
    }

    /**
     * Even a lookup changes the access order, so reads need the same lock as remember.
     */
    @Synchronized
    fun cached(key: String): String? = transcriptCache[key]

    @Synchronized
    fun remember(key: String, transcript: String) {
        // Writing an existing key replaces its transcript and marks it as most recently used.
        transcriptCache[key] = transcript
    }

    fun transcribe(file: File): String {
        return transcribePcm(decodeForSpeech(file))
    }

    fun transcribePcm(audio: SpeechPcmAudio): String {
        val samples = DesktopCallSafety.pcm16To16KhzMono(audio.pcm16LittleEndian, audio.sampleRate, audio.channels)
        require(samples.isNotEmpty()) { "В аудио нет данных для распознавания" }
        // MAX_TRANSCRIPTION_SAMPLES is 16,000 × 60 × 30 = 28,800,000 samples, which is 30 minutes
        // at 16 kHz.
        require(samples.size <= MAX_TRANSCRIPTION_SAMPLES) { "Аудиозапись слишком длинная для локальной расшифровки" }

        val fragments = mutableListOf<String>()
        // The model path comes from BundledRussianSpeechModel.prepare(). The model is loaded on
        // every call, and the nested use blocks close the recognizer and then the model even when
        // an exception escapes.
        Model(BundledRussianSpeechModel.prepare().absolutePath).use { model ->
            Recognizer(model, SPEECH_SAMPLE_RATE.toFloat()).use { recognizer ->
                recognizer.setWords(false)
                recognizer.setPartialWords(false)
                // With zero alternatives, Vosk's result JSON carries a plain "text" field, which
                // is the field parseText reads.
                recognizer.setMaxAlternatives(0)
                var offset = 0
                while (offset < samples.size) {
                    // Interruption is checked between chunks, so cancelling takes effect within
                    // one chunk. It surfaces as an IllegalStateException.
                    check(!Thread.currentThread().isInterrupted) { "Расшифровка отменена" }
                    // Each chunk is 4,000 samples, a quarter second at 16 kHz. For 10,000 samples
                    // the ranges are 0–4000, 4000–8000 and 8000–10000.
                    val end = minOf(samples.size, offset + RECOGNIZER_CHUNK_SAMPLES)
                    val chunk = samples.copyOfRange(offset, end)
                    // acceptWaveForm returns true only when an utterance has ended, so only
                    // completed text is collected here. Partial hypotheses are skipped.
                    if (recognizer.acceptWaveForm(chunk, chunk.size)) {
                        parseText(recognizer.result).takeIf { it.isNotBlank() }?.let(fragments::add)
                    }
                    offset = end
                }
                // finalResult flushes the audio after the last utterance boundary; without it,
                // trailing speech would be lost.
                parseText(recognizer.finalResult).takeIf { it.isNotBlank() }?.let(fragments::add)
            }
        }
        // Collapses whitespace that joining the fragments can double.
        return fragments.joinToString(" ").replace(Regex("\\s+"), " ").trim()
    }

    internal fun decodeForSpeech(file: File): SpeechPcmAudio {
        require(file.isFile) { "Аудиофайл не найден" }
        // This check runs before the extension switch, so it applies whatever the file is named.
        if (isOggOpusFile(file)) {
            val decoded = decodeOggOpus(file)
            return SpeechPcmAudio(decoded.pcm16LittleEndian, decoded.sampleRate, decoded.channels)
        }
        return when {
            // Extensions are compared case-insensitively. Any other extension goes to Java Sound,
            // which throws for formats it cannot read.
            file.extension.equals("m4a", true) || file.extension.equals("mp4", true) || file.extension.equals("mov", true) -> decodeMp4Aac(file)
            file.extension.equals("aac", true) -> decodeAdtsAac(file)
            file.extension.equals("mp3", true) -> decodeMp3(file)
            else -> decodeJavaSound(file)
        }
    }

    private fun decodeMp4Aac(file: File): SpeechPcmAudio {
        val channel = NIOUtils.readableChannel(file)
        try {
            val demuxer = MP4Demuxer.createMP4Demuxer(channel)
            try {
                // Only the first audio track is decoded.
                val track = demuxer.audioTracks.firstOrNull() ?: error("В контейнере нет аудиодорожки")
                val meta = track.meta
                require(meta.codec == Codec.AAC) { "В M4A используется неподдерживаемый аудиокодек" }
                // The config is duplicated so that reading it does not move the position of the
                // track metadata's own buffer.
                val config = meta.codecPrivate?.duplicate() ?: error("В M4A отсутствует конфигурация AAC")
                val decoder = AACDecoder(config)
                val output = ByteArrayOutputStream()
                var sampleRate = 0
                var channels = 0
                while (true) {
                    val packet = track.nextFrame() ?: break
                    val decoded = decoder.decodeFrame(packet.data.duplicate(), ByteBuffer.allocate(AAC_FRAME_BUFFER_BYTES))
                    // The first frame sets the rate and channel count, and every later frame must
                    // match them.
                    val format = decoded.appendTo(output, sampleRate, channels)
                    sampleRate = format.first
                    channels = format.second
                    // The limit is checked after each frame, so output can exceed it by at most
                    // one frame before failing.
                    require(output.size() <= MAX_DECODED_PCM_BYTES) { "Аудиофайл слишком большой" }
                }
                // A container with no frames ends here with empty output and a zero rate.
                require(output.size() > 0 && sampleRate > 0 && channels > 0) { "M4A не содержит звуковых данных" }
                return SpeechPcmAudio(output.toByteArray(), sampleRate, channels)
            } finally {
                // Closing is nested: the demuxer closes before the channel, and the channel closes
                // even if createMP4Demuxer throws.
                demuxer.close()
            }
        } finally {
            NIOUtils.closeQuietly(channel)
        }
    }

    private fun decodeAdtsAac(file: File): SpeechPcmAudio {
        // The whole file is read into memory, up to 96 MiB.
        val encoded = ByteBuffer.wrap(file.readBytesBounded(MAX_ENCODED_AUDIO_BYTES))
        // The decoder gets a duplicate, so it does not move encoded's position, which the loop
        // uses to step through the frames.
        val decoder = AACDecoder(encoded.duplicate())
        val output = ByteArrayOutputStream()
        var sampleRate = 0
        var channels = 0
        // Seven bytes is the smallest ADTS header. A shorter tail is ignored.
        while (encoded.remaining() >= 7) {
            // The header is parsed on a duplicate, so NIOUtils.read below still takes the whole
            // frame, header included, from encoded.
            val probe = encoded.duplicate()
            val header = ADTSParser.read(probe) ?: error("Повреждённый ADTS/AAC")
            // A frame size below 7 or past the end of the data means the frame is corrupt or
            // truncated. The lower bound also ensures each pass advances.
            require(header.size in 7..encoded.remaining()) { "Повреждённый размер кадра AAC" }
            val frame = NIOUtils.read(encoded, header.size)
            val decoded = decoder.decodeFrame(frame, ByteBuffer.allocate(AAC_FRAME_BUFFER_BYTES))
            val format = decoded.appendTo(output, sampleRate, channels)
            sampleRate = format.first
            channels = format.second
            require(output.size() <= MAX_DECODED_PCM_BYTES) { "Аудиофайл слишком большой" }
        }
        require(output.size() > 0 && sampleRate > 0 && channels > 0) { "AAC не содержит звуковых данных" }
        return SpeechPcmAudio(output.toByteArray(), sampleRate, channels)
    }

    private fun AudioBuffer.appendTo(output: ByteArrayOutputStream, expectedSampleRate: Int, expectedChannels: Int): Pair<Int, Int> {
        require(format.sampleSizeInBits == 16 && format.isSigned) { "AAC выдал неподдерживаемый PCM-формат" }
        val sampleRate = format.sampleRate
        val channels = format.channels
        require(sampleRate in 8_000..192_000 && channels in 1..8) { "Некорректный формат AAC" }
        // An expected value of 0 means the format is not yet known, so the first frame always
        // passes.
        require(expectedSampleRate == 0 || expectedSampleRate == sampleRate) { "Частота AAC меняется внутри файла" }
        require(expectedChannels == 0 || expectedChannels == channels) { "Число каналов AAC меняется внутри файла" }
        // The buffer is duplicated so that copying does not consume the AudioBuffer's own data
        // position.
        val data = data.duplicate()
        val bytes = ByteArray(data.remaining()); data.get(bytes)
        // Swaps each byte pair to little-endian; for example, 0x12 0x34 becomes 0x34 0x12.
        if (format.isBigEndian) {
            for (index in 0 until bytes.size step 2) {
                val first = bytes[index]; bytes[index] = bytes[index + 1]; bytes[index + 1] = first
            }
        }
        output.write(bytes)
        return sampleRate to channels
    }

    private fun decodeMp3(file: File): SpeechPcmAudio {
        val bitstream = Bitstream(file.inputStream().buffered())
        val decoder = Decoder()
        val output = ByteArrayOutputStream()
        var sampleRate = 0
        var channels = 0
        try {
            while (true) {
                val header = bitstream.readFrame() ?: break
                val frame = decoder.decodeFrame(header, bitstream) as SampleBuffer
                if (sampleRate == 0) {
                    sampleRate = frame.sampleFrequency
                    channels = frame.channelCount
                }
                require(sampleRate == frame.sampleFrequency && channels == frame.channelCount) {
                    "Формат MP3 меняется внутри файла"
                }
                val buffer = frame.buffer
                // Each short is written low byte first. For example, -2 (0xFFFE) becomes 0xFE then
                // 0xFF; the masks discard the sign extension from toInt.
                for (index in 0 until frame.bufferLength) {
                    val value = buffer[index].toInt()
                    output.write(value and 0xff)
                    output.write((value ushr 8) and 0xff)
                }
                require(output.size() <= MAX_DECODED_PCM_BYTES) { "Аудиофайл слишком большой" }
                // closeFrame must run before the next readFrame.
                bitstream.closeFrame()
            }
        } finally {
            bitstream.close()
        }
        require(output.size() > 0 && sampleRate > 0 && channels > 0) { "MP3 не содержит звуковых данных" }
        return SpeechPcmAudio(output.toByteArray(), sampleRate, channels)
    }

    private fun decodeJavaSound(file: File): SpeechPcmAudio {
        AudioSystem.getAudioInputStream(file).use { encoded ->
            val channels = encoded.format.channels.coerceAtLeast(1)
            // A non-positive reported rate, such as Java Sound's unspecified -1, falls back to
            // 48,000.
            val sampleRate = encoded.format.sampleRate.toInt().takeIf { it > 0 } ?: 48_000
            // Converts to signed 16-bit little-endian, keeping the source rate and channel count,
            // with a frame size of channels × 2 bytes.
            val target = AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate.toFloat(), 16, channels, channels * 2, sampleRate.toFloat(), false)
            AudioSystem.getAudioInputStream(target, encoded).use { pcm ->
                return SpeechPcmAudio(pcm.readBytesBounded(MAX_DECODED_PCM_BYTES), sampleRate, channels)
            }
        }
    }

    private fun File.readBytesBounded(maximum: Int): ByteArray = inputStream().buffered().use { it.readBytesBounded(maximum) }

    private fun InputStream.readBytesBounded(maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(AAC_FRAME_BUFFER_BYTES)
        while (true) {
            val count = read(buffer)
            if (count < 0) break
            // The check runs before writing, so the result never exceeds the maximum. The Long sum
            // keeps the addition from overflowing.
            require(output.size().toLong() + count <= maximum) { "Аудиофайл слишком большой" }
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Malformed JSON yields an empty string, and so does a missing "text" field through optString.
     * The callers then drop the empty result as blank.
     */
    private fun parseText(json: String): String = runCatching {
        normalizeVoskText(JSONObject(json).optString("text"))
    }.getOrDefault("")

    // Текст может прийти как UTF-8, ошибочно прочитанный в windows-1251.
    // Обратное преобразование применяем только если оно
    // даёт валидный UTF-8 и уменьшает число типичных mojibake-символов.
    internal fun normalizeVoskText(value: String): String {
        val normalized = value.replace(Regex("\\s+"), " ").trim()
        val suspiciousness = mojibakeScore(normalized)
        // A score below 2 is returned unchanged, so a single genuine Р or С never triggers repair.
        if (suspiciousness < 2) return normalized
        val encoded = normalized.toByteArray(WINDOWS_1251)
        val repaired = String(encoded, Charsets.UTF_8)
        // Repair is accepted only if the decoded string has no replacement characters and
        // re-encodes to exactly the same bytes.
        val isValidUtf8RoundTrip = !repaired.contains('\uFFFD') &&
            repaired.toByteArray(Charsets.UTF_8).contentEquals(encoded)
        return if (isValidUtf8RoundTrip && mojibakeScore(repaired) < suspiciousness) repaired else normalized
    }

    /**
     * Counts uppercase Р (U+0420) and С (U+0421), which are what UTF-8 Cyrillic lead bytes 0xD0
     * and 0xD1 become when read as windows-1251. For example, "Привет" misread this way scores 6,
     * and the repaired text scores 0.
     */
    private fun mojibakeScore(value: String): Int = value.count { it == '\u0420' || it == '\u0421' }

    private val WINDOWS_1251: Charset = Charset.forName("windows-1251")
    private const val SPEECH_SAMPLE_RATE = 16_000
    private const val RECOGNIZER_CHUNK_SAMPLES = 4_000
    private const val MAX_TRANSCRIPTION_SAMPLES = SPEECH_SAMPLE_RATE * 60 * 30
    /**
     * 192 MiB is 201,326,592 bytes, about 17.5 minutes of 48 kHz stereo 16-bit audio at 192,000
     * bytes per second.
     */
    private const val MAX_DECODED_PCM_BYTES = 192 * 1024 * 1024
    private const val MAX_ENCODED_AUDIO_BYTES = 96 * 1024 * 1024
    /**
     * The same 128 KiB size serves as each AAC frame's output buffer and as the read buffer in
     * readBytesBounded.
     */
    private const val AAC_FRAME_BUFFER_BYTES = 128 * 1024
}
