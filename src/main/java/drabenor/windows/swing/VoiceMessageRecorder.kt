/*
 * Records the microphone into a WAV file: start launches a daemon thread that streams the capture
 * line to the file, stop closes the line so that stream ends, and cancel also deletes the file. A
 * non-null line, guarded by the instance lock, marks a running recording.
 */
package drabenor.windows.swing

import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

class VoiceMessageRecorder : VoiceRecorder {
    /**
     * 16 kHz, 16-bit, mono, signed little-endian, so each second of audio takes 32,000 bytes.
     */
    private val format = AudioFormat(16_000f, 16, 1, true, false)
    private var line: TargetDataLine? = null
    private var writer: Thread? = null
    private var output: File? = null

    @Synchronized override fun start(): File {
        check(line == null) { "Запись уже идёт" }
        val info = DataLine.Info(TargetDataLine::class.java, format)
        require(AudioSystem.isLineSupported(info)) { "Микрофон с подходящим режимом записи недоступен" }
        val target = AudioSystem.getLine(info) as TargetDataLine
        var created: File? = null
        try {
            target.open(format)
            val file = createOutgoingDraftDirectory("voice").resolve("Голосовое_${System.currentTimeMillis()}.wav")
            created = file
            file.deleteOnExit()
            val stream = AudioInputStream(target)
            val thread = Thread({
                // Blocks until the stream ends, which happens once stop closes the line.
                runCatching { AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file) }
                runCatching { stream.close() }
            }, "DrabeNor-voice-recorder")
            thread.isDaemon = true
            // The fields are set before anything starts, so the catch block can clear them if this
            // call throws.
            line = target
            writer = thread
            output = file
            target.start()
            thread.start()
            return file
        } catch (error: Throwable) {
            runCatching { target.close() }
            line = null
            writer = null
            created?.delete()
            created?.parentFile?.delete()
            output = null
            throw error
        }
    }

    @Synchronized override fun stop(): File? {
        val currentLine = line
        // When nothing is recording, this returns the last file again, but only if it still holds
        // audio.
        if (currentLine == null) return output?.takeIf { it.isFile && it.length() > WAVE_HEADER_BYTES }
        line = null
        runCatching { currentLine.stop() }
        runCatching { currentLine.close() }
        val currentWriter = writer
        writer = null
        runCatching { currentWriter?.join(3_000) }
        // Only a file longer than the 44-byte header counts, so one second of audio gives 32,044
        // bytes.
        return output?.takeIf { it.isFile && it.length() > WAVE_HEADER_BYTES }
    }

    @Synchronized override fun cancel() {
        stop()
        val file = output
        output = null
        file?.delete()
        // Removes the directory only when its name starts with .draft- and it is empty.
        file?.parentFile?.takeIf { it.name.startsWith(".draft-") }?.delete()
    }

    private companion object {
        const val WAVE_HEADER_BYTES = 44L
    }
}
