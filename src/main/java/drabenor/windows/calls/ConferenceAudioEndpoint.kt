/*
 * Declares the audio device contract a call uses: register a recording sink and a playout source,
 * start each, and close.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.media.audio.AudioSink
import dev.onvoid.webrtc.media.audio.AudioSource

internal interface ConferenceAudioEndpoint : AutoCloseable {
    fun prepareRecording(sink: AudioSink)
    fun preparePlayout(source: AudioSource)
    fun startRecording()
    fun startPlayout()
}
