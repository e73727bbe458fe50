/*
 * Wraps a WebRTC AudioDeviceModule for one direction of group-call audio: each instance is
 * prepared either to record into a sink or to play from a source, and check forbids preparing
 * both. Preparation uses the default device, falls back to the module's first listed device, and
 * throws an error when neither exists. close runs only once, stops whichever direction was marked
 * and disposes of the module, ignoring any exceptions.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioSink
import dev.onvoid.webrtc.media.audio.AudioSource
import java.util.concurrent.atomic.AtomicBoolean

internal class WebRtcConferenceAudioEndpoint : ConferenceAudioEndpoint {
    private val module = AudioDeviceModule()
    private var recording = false
    private var playout = false
    private val closed = AtomicBoolean(false)

    override fun prepareRecording(sink: AudioSink) {
        check(!playout)
        // The flag is set before the device lookup, so even a failed preparation blocks playout
        // and makes close try stopRecording.
        recording = true
        val device = MediaDevices.getDefaultAudioCaptureDevice()
            ?: module.getRecordingDevices().firstOrNull()
            ?: error("Не найден микрофон для группового звонка")
        module.setRecordingDevice(device)
        module.setAudioSink(sink)
        module.initRecording()
    }

    override fun preparePlayout(source: AudioSource) {
        check(!recording)
        playout = true
        val device = MediaDevices.getDefaultAudioRenderDevice()
            ?: module.getPlayoutDevices().firstOrNull()
            ?: error("Не найдено устройство звука для группового звонка")
        module.setPlayoutDevice(device)
        module.setAudioSource(source)
        module.initPlayout()
    }

    override fun startRecording() { module.startRecording() }
    override fun startPlayout() { module.startPlayout() }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        if (recording) runCatching { module.stopRecording() }
        if (playout) runCatching { module.stopPlayout() }
        runCatching { module.dispose() }
    }
}
