/*
 * Holds the state of one desktop call: the UI state, the microphone, camera and background-sound
 * flags, and the WebRTC peer connection, audio tracks and conference room objects. A helper
 * detects video in session descriptions.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import drabenor.windows.live.PalNativeRoomHandle

class DesktopCallManager(
    private val respondConference: suspend (String, String, String) -> DesktopCallConferenceConnection,
    private val scope: CoroutineScope,
    private val diagnostics: DesktopCallDiagnostics,
) : AutoCloseable {
    /**
     * Volatile so that reads on other threads see the latest value, while only this class can
     * assign it.
     */
    @Volatile
    var callState: DesktopCallUiState? = null
        private set
    @Volatile
    var microphoneEnabled: Boolean = false
        private set
    @Volatile
    private var cameraEnabled: Boolean = false
    private var peerConnection: RTCPeerConnection? = null
    private var audioModule: AudioDeviceModule? = null
    private var localAudioTrack: AudioTrack? = null
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile
    private var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile
    private var conferenceActive: Boolean = false

    @Volatile
    private var backgroundSoundEnabled: Boolean = false

    companion object {
        /**
         * Checks each SDP line for a video media section, ignoring case. For example, a line
         * "m=video 9 UDP/TLS/RTP/SAVPF 96" gives true, while an SDP with only "m=audio" lines
         * gives false.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }



}
