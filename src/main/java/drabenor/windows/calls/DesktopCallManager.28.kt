/*
 * Holds the state of a desktop WebRTC call: UI state, microphone and camera toggles, local and
 * background tracks, remote video sinks and the conference room handle, audio device and session
 * id. Most fields are @Volatile so a write on one thread is seen by readers on others, and
 * conferenceMediaLock is a separate object that synchronized blocks can lock on.
 */
package drabenor.windows.calls

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ensureActive
import org.json.JSONObject
import drabenor.windows.live.PalNativeRoomHandle
import drabenor.windows.model.PalVideoStyle

class DesktopCallManager : AutoCloseable {
    companion object {
        val DIAGNOSTIC_SIGNAL_TYPES: Set<String>

        /**
         * Scans the SDP line by line and returns true as soon as one line starts with "m=video "
         * in any letter case. For example, "v=0\nm=audio 9 UDP\nM=VIDEO 9 UDP" gives true, while
         * audio-only text or an empty string gives false. The trailing space means "m=videox" does
         * not match.
         */
        internal fun sdpContainsVideo(sdp: String): Boolean =
            sdp.lineSequence().any { it.startsWith("m=video ", ignoreCase = true) }
    }

    internal val diagnostics: DesktopCallDiagnostics
    private class ConferenceReplacement(val callId: String, val sessionId: String)
    private val remoteVideoProbe: VideoTrackSink
    private val effectsStore: DesktopCallEffectsStore
    private val backgroundAudioStreamer: DesktopBackgroundAudioStreamer
    /**
     * Iterators work over a snapshot, so adding or removing sinks during iteration never throws
     * ConcurrentModificationException, and adding the same sink twice keeps only one entry.
     */
    private val remoteVideoSinks = CopyOnWriteArraySet<VideoTrackSink>()
    @Volatile
    internal var callState: DesktopCallUiState? = null
    @Volatile
    internal var microphoneEnabled: Boolean
    @Volatile
    internal var cameraEnabled: Boolean
    @Volatile
    internal var closed = false
    private var backgroundAudioTrack: AudioTrack? = null
    @Volatile
    internal var localVideoTrack: VideoTrack? = null
    @Volatile
    internal var conferenceRoomHandle: PalNativeRoomHandle? = null
    private var conferenceAudioDevice: DesktopConferenceAudio? = null
    @Volatile
    private var conferenceRoomSessionId: String? = null
    @Volatile
    private var conferenceRoomFailed = false
    internal val conferenceMediaLock = Any()
    @Volatile
    private var conferenceActive = false
    @Volatile
    private var virtualBackgroundEnabled = false
    @Volatile
    private var localEffects: DesktopCallEffectsState
    @Volatile
    private var backgroundSoundEnabled = false




















}
