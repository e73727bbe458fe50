/*
 * Connects conference audio to local devices. Room frames go into a mixer that the playback
 * endpoint plays, and capture buffers reach onMicrophone only while the device is open, the
 * microphone is enabled and the buffer is 16-bit PCM. start may run once, on a fresh instance.
 * close is final and repeat calls do nothing. The toggles and the recording callback use atomic
 * flags instead of the lock that start and close share.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.audio.AudioSource
import drabenor.windows.live.PalNativeRoomAudioFrame
import java.util.concurrent.atomic.AtomicBoolean

internal class DesktopConferenceAudioDevice(private val onMicrophone: (ByteArray, Int, Int, Int, Int) -> Unit, private val createEndpoint: () -> ConferenceAudioEndpoint = { WebRtcConferenceAudioEndpoint() }) : DesktopConferenceAudio {
    private val closed = AtomicBoolean(false)
    private val microphoneEnabled = AtomicBoolean(false)
    private val mixer = ConferenceAudioMixer()
    private var capture: ConferenceAudioEndpoint? = null
    private var playback: ConferenceAudioEndpoint? = null

    @Synchronized
    override fun start(microphone: Boolean, speaker: Boolean) {
        // Rejects a second start and any start after close, so live endpoints are never replaced.
        check(!closed.get() && capture == null && playback == null) { "Conference audio is not available" }
        microphoneEnabled.set(microphone)
        mixer.enabled = speaker
        try {
            playback = createEndpoint()
            playback?.preparePlayout(mixer as AudioSource)
            capture = createEndpoint()
            capture?.prepareRecording { data, frames, bytesPerSample, channels, sampleRate, _, _ ->
                if (closed.get() || !microphoneEnabled.get()) return@prepareRecording
                // Drops anything other than interleaved 16-bit PCM with one to eight channels. For
                // example, stereo passes only with 4 bytes per sample frame.
                val pcmBits = devicePcm16SampleBits(bytesPerSample, channels) ?: return@prepareRecording
                onMicrophone(data, pcmBits, sampleRate, channels, frames)
            }
            playback?.startPlayout()
            capture?.startRecording()
        } catch (failure: Throwable) {
            // A failed start releases whatever was created and marks the device closed, so it
            // cannot be started again.
            close()
            throw failure
        }
    }

    override fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        if (closed.get()) return false
        microphoneEnabled.set(enabled)
        return true
    }

    override fun setSpeakerEnabled(enabled: Boolean): Boolean {
        if (closed.get()) return false
        mixer.enabled = enabled
        return true
    }

    override fun accept(frame: PalNativeRoomAudioFrame) = mixer.accept(frame)

    override fun removeParticipant(participantId: String) = mixer.removeParticipant(participantId)

    @Synchronized
    override fun close() {
        // Only the first call tears down. The fields are cleared before the endpoints close, and
        // any failure from either close is ignored.
        if (!closed.compareAndSet(false, true)) return
        microphoneEnabled.set(false)
        mixer.close()
        val activeCapture = capture
        capture = null
        val activePlayback = playback
        playback = null
        runCatching { activeCapture?.close() }
        runCatching { activePlayback?.close() }
    }
}
